/*
 * Robolectric tests of the location list, its search, the map view and the location detail page,
 * fed by a local HTTP server for the location URL. openLocations opens the location screen and
 * waits for the three served locations. It also fills the activity and locations fields that the
 * helpers rows and search read. screen looks the fragment up again on each call, so it still works
 * after the activity is recreated. Map markers are read as the children of the first child of the
 * fragment's mapContainer.
 */
package ch.talvotro.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import ch.talvotro.app.R;
import ch.talvotro.app.TestSupport;
import ch.talvotro.app.activity.DetailActivity;
import ch.talvotro.app.activity.TalvotroActivity;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class LocationFragmentsTest {
    private HttpServer server;
    /**
     * activity is set by openLocations or directly by a test. locations is set only by
     * openLocations, so rows and search need that call first.
     */
    private TalvotroActivity activity;
    private LocationFragment locations;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        server = TestSupport.serveContent(R.string.location_url);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void locationsAreSortedByCityAndATapOpensTheDetail() throws Exception {
        openLocations();
        // Rows are ordered by city, Bern, Luzern, then Stans, and the city is shown in upper case.
        // Position 2 is therefore the Stans location, "Talvotro Oberdorf".
        assertEquals("Talvotro Bahnhof BERN|Talvotro See LUZERN|Talvotro Oberdorf STANS", rows());
        locations.locationListView.performItemClick(null, 2, 0);
        assertDetailOf("Talvotro Oberdorf");
    }

    @Test
    public void searchMatchesTitleOrCityAnywhereInAnyCase() throws Exception {
        openLocations();
        // "BAHN" matches the title "Bahnhof" regardless of case, and "uzer" matches the middle of
        // the city "Luzern".
        search("BAHN");
        assertEquals("Talvotro Bahnhof BERN", rows());
        search("uzer");
        assertEquals("Talvotro See LUZERN", rows());
        // An empty query brings back all three locations.
        search("");
        assertEquals(3, locations.locationListView.getAdapter().getCount());
    }

    @Test
    public void mapShowsAMarkerForEveryLocationAndItsInfoWindowOpensTheDetail() throws Exception {
        openLocations();
        assertEquals("Karte", shadowOf(activity).getOptionsMenu().findItem(R.id.action_map).getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.action_map);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, locations.mapContainer.getVisibility());
        ViewGroup markers = markers();
        // There is one marker per location. The first marker is Stans, so marker order differs
        // from the city-sorted list, and its text reads "City: title".
        assertEquals(3, markers.getChildCount());
        TextView stans = (TextView) markers.getChildAt(0);
        assertEquals("Stans: Talvotro Oberdorf", stans.getText().toString());
        stans.performClick();
        assertDetailOf("Talvotro Oberdorf");

        // Switching back to the list makes the list container visible and leaves the map container
        // INVISIBLE rather than GONE.
        shadowOf(activity).clickMenuItem(R.id.action_list);
        assertEquals(View.VISIBLE, locations.listContainer.getVisibility());
        assertEquals(View.INVISIBLE, locations.mapContainer.getVisibility());
    }

    @Test
    public void locationDetailShowsHoursAndHandsItsLinksOn() throws Exception {
        // The first item of the stub file is the Stans location used by the assertions below.
        JSONObject stans = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/content/locations.json")), "UTF-8"))
                .getJSONArray("items").getJSONObject(0);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, new Intent()
                .putExtra(DetailActivity.EXTRA_CONTEXT, "location")
                .putExtra(DetailActivity.EXTRA_OPTIONS, stans.toString())).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = (WebView) detail.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // The page has the address, an opening-hours heading and a row whose class is "last" that
        // starts with "Sa". It also has a tel link and an openmap link, and no "###" is left in
        // it.
        assertTrue(html.contains("Dorfstrasse 1") && html.contains("Öffnungszeiten") && html.contains("class=\"last\" >Sa"));
        assertTrue(html.contains("href=\"tel:+41416100000\"") && html.contains("swidroapp-openmap:"));
        assertFalse(html.contains("###"));

        ShadowApplication started = shadowOf(RuntimeEnvironment.getApplication());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:stans@talvotro.example");
        // The started intent carries the mail intent in EXTRA_INTENT. That inner intent is
        // ACTION_SENDTO with the address as the scheme-specific part.
        Intent mail = started.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO + " stans@talvotro.example", mail.getAction() + " " + mail.getData().getSchemeSpecificPart());

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:+41416100000");
        // No app resolves ACTION_DIAL yet, so the tel link starts nothing.
        assertNull(started.getNextStartedActivity());
        // Registers a dialer that resolves ACTION_DIAL for this number. After that, the same tel
        // link starts a dial intent.
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.applicationInfo = new ApplicationInfo();
        dialer.activityInfo.packageName = dialer.activityInfo.applicationInfo.packageName = "dialer";
        dialer.activityInfo.name = "Dial";
        shadowOf(detail.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+41416100000")), dialer);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:+41416100000");
        assertEquals(Intent.ACTION_DIAL, started.getNextStartedActivity().getAction());

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "swidroapp-openmap:show");
        // The map link becomes a geo URI with the location's coordinates and title. The query
        // repeats them URL-encoded, with a comma as %2C and a space as %20, and sets zoom 12.
        assertEquals("geo:46.958,8.366(Talvotro Oberdorf)?q=46.958%2C8.366(Talvotro%20Oberdorf)&z=12",
                started.getNextStartedActivity().getDataString());
        // With checkActivities(true), Robolectric throws when no activity resolves an intent. An
        // unknown scheme must therefore end with nothing started and no exception.
        started.checkActivities(true);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "unknown:link");
        assertNull(started.getNextStartedActivity());
    }

    @Test
    public void anEmptyLocationListOpensAnEmptyMap() throws Exception {
        server.stop(0);
        // The server is restarted to serve an empty item list. The listener sets answered only
        // once the location URL request has finished.
        server = TestSupport.serveContent(R.string.location_url, "{\"items\":[]}");
        String url = RuntimeEnvironment.getApplication().getString(R.string.location_url);
        AtomicBoolean answered = new AtomicBoolean();
        TestSupport.queue().addRequestFinishedListener(request -> answered.compareAndSet(false, url.equals(request.getUrl())));
        activity = Robolectric.setupActivity(TalvotroActivity.class);
        activity.findViewById(R.id.locationScreenButton).performClick();
        TestSupport.idleUntil(answered::get);
        shadowOf(activity).clickMenuItem(R.id.action_map);
        shadowOf(Looper.getMainLooper()).idle();
        // An empty list still opens the map, with zero markers.
        assertEquals(0, markers().getChildCount());
    }

    @Test
    public void locationsArrivingAfterTheMapOpensAndAMapRestoredAfterRotationGetMarkers() throws Exception {
        // The queue is stopped so that the locations arrive only after the map is already showing.
        // The wait ends once markers have been added for all three.
        TestSupport.queue().stop();
        ActivityController<TalvotroActivity> controller = Robolectric.buildActivity(TalvotroActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.locationScreenButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.action_map);
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.queue().start();
        TestSupport.idleUntil(() -> markers().getChildCount() == 3);

        // Recreation replaces the fragment, so the test waits on screen(), not the old field,
        // until the list is refilled.
        activity = controller.recreate().get();
        TestSupport.idleUntil(() -> screen().locationListView.getAdapter().getCount() == 3);
        shadowOf(activity).clickMenuItem(R.id.action_map);
        shadowOf(Looper.getMainLooper()).idle();
        // A map opened after the rotation also shows all three markers.
        assertEquals(3, markers().getChildCount());
    }

    private void openLocations() throws Exception {
        activity = Robolectric.setupActivity(TalvotroActivity.class);
        activity.findViewById(R.id.locationScreenButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        locations = screen();
        TestSupport.idleUntil(() -> locations.locationListView.getAdapter().getCount() == 3);
    }

    private LocationFragment screen() {
        return (LocationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private ViewGroup markers() {
        return (ViewGroup) ((ViewGroup) screen().mapContainer).getChildAt(0);
    }

    /**
     * Sets the query and waits until the row count leaves 3. An empty query ends the wait at once.
     * Splitting an empty row string on "|" gives length 1, so zero matches also end the wait.
     */
    private void search(String text) throws Exception {
        locations.searchEditText.setText(text);
        TestSupport.idleUntil(() -> rows().split("\\|").length != 3 || text.isEmpty());
    }

    /**
     * Returns each row as "title city", with rows joined by "|". Every row view is inflated fresh
     * with a null convertView.
     */
    private String rows() {
        ListAdapter adapter = locations.locationListView.getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, locations.locationListView);
            rows.append(i > 0 ? "|" : "").append(((TextView) row.findViewById(R.id.title)).getText())
                    .append(" ").append(((TextView) row.findViewById(R.id.city)).getText());
        }
        return rows.toString();
    }

    /**
     * Takes the next started activity intent and checks that it is a "location" detail whose
     * options JSON has the given title.
     */
    private static void assertDetailOf(String title) throws Exception {
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("location", detail.getStringExtra(DetailActivity.EXTRA_CONTEXT));
        assertEquals(title, new JSONObject(detail.getStringExtra(DetailActivity.EXTRA_OPTIONS)).getString("title"));
    }
}
