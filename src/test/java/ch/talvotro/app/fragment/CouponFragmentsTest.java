/*
 * Robolectric tests of the coupon list and coupon detail screens. setUp starts a local HTTP server
 * for the coupon URL and tearDown stops it. List tests can save local bons through DataHelper
 * first, then open the bons screen of the main activity and wait for the adapter to reach an
 * expected row count. Row titles and image visibility are read by asking the adapter for a fresh
 * view of each row. Detail tests start DetailActivity with the "coupon" context and the bon's JSON
 * as options, then read the HTML loaded into its WebView and feed URLs to its WebViewClient.
 */
package ch.talvotro.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.talvotro.app.R;
import ch.talvotro.app.TestSupport;
import ch.talvotro.app.activity.DetailActivity;
import ch.talvotro.app.activity.TalvotroActivity;
import ch.talvotro.app.helper.DataHelper;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CouponFragmentsTest {
    /**
     * A single local bon with id l-1, a creation time, titles, a place text and redeemable set to
     * "1". Its title is the row text the list tests expect, and the detail tests parse it into a
     * JSONObject.
     */
    private static final String LOCAL_BON = "{\"type\":\"localbon\",\"id\":\"l-1\",\"cr\":1700000000,\"title1\":\"Gratis Kaffee\","
            + "\"title2\":\"Gratis Kaffee\",\"title3\":\"Ein Kaffee\",\"text2\":\"Talvotro Bern\",\"redeemable\":\"1\"}";
    private Context app;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Shared singletons are reset so that saved and redeemed bons from one test do not carry
        // over into the next.
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.serveContent(R.string.coupon_url);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, so the next test's setUp can start a fresh one.
        server.stop(0);
    }

    @Test
    public void localBonsUnderASeparatorThenRemoteBonsAndATapOpensTheDetail() throws Exception {
        DataHelper.getInstance(app).saveLocalBons(new JSONArray("[" + LOCAL_BON + "]"));
        // Five rows are expected: a "Meine Bons" separator, the local bon, an "Aktuelle Bons"
        // separator and two remote bons from the served content.
        ListView list = bonsList(5);
        assertEquals("Meine Bons|Gratis Kaffee|Aktuelle Bons|10% auf Brot|Wochenhit", rowTexts(list));
        // The bon rows at positions 1 and 3 show their image, while the remote row "Wochenhit" at
        // position 4 keeps its image view INVISIBLE.
        assertEquals(View.VISIBLE, image(list, 1).getVisibility());
        assertEquals(View.VISIBLE, image(list, 3).getVisibility());
        assertEquals(View.INVISIBLE, image(list, 4).getVisibility());

        // Position 0 is a separator, so tapping it must start no activity.
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Position 3 is the first remote bon. Its tap starts DetailActivity with context "coupon"
        // and that bon's JSON, whose id is r-100, as options.
        list.performItemClick(null, 3, 0);
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("coupon", detail.getStringExtra(DetailActivity.EXTRA_CONTEXT));
        assertEquals("r-100", new JSONObject(detail.getStringExtra(DetailActivity.EXTRA_OPTIONS)).getString("id"));
    }

    @Test
    public void redeemedBonsAreLeftOutAndRemoteBonsAloneHaveNoSeparators() throws Exception {
        DataHelper.getInstance(app).saveLocalBons(new JSONArray("[" + LOCAL_BON + "]"));
        // Redeeming the local bon and remote r-101 leaves only remote r-100. With no local bons
        // the list has no separators, so a single row is expected.
        DataHelper.getInstance(app).redeemBon(new JSONObject(LOCAL_BON));
        DataHelper.getInstance(app).redeemBon(new JSONObject("{\"id\":\"r-101\"}"));
        assertEquals("10% auf Brot", rowTexts(bonsList(1)));
    }

    @Test
    public void bonsThatArriveAfterTheScreenWasLeftAreDropped() throws Exception {
        // The queue is stopped so that the coupon request cannot finish while the bons screen is
        // open. The listener sets done the first time a request for the coupon URL finishes, and
        // compareAndSet(false, ...) keeps it true after that.
        TestSupport.queue().stop();
        String url = app.getString(R.string.coupon_url);
        AtomicBoolean done = new AtomicBoolean();
        TestSupport.queue().addRequestFinishedListener(request -> done.compareAndSet(false, url.equals(request.getUrl())));
        TalvotroActivity activity = Robolectric.setupActivity(TalvotroActivity.class);
        activity.findViewById(R.id.bonsScreenButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The card screen replaces the bons screen before the queue restarts. The test passes when
        // the late coupon response arrives without an exception.
        activity.findViewById(R.id.cardScreenButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.queue().start();
        TestSupport.idleUntil(done::get);
    }

    @Test
    public void redeemingABonMarksItRedeemedAndTheEndClosesTheScreen() throws Exception {
        // The angle brackets in title2 let the test check that the title is HTML-escaped in the
        // page.
        JSONObject bon = new JSONObject("{\"id\":\"r-100\",\"title2\":\"10% <Rabatt>\",\"valid_text\":\"bis Ende\",\"redeemable\":\"1\"}");
        ActivityController<DetailActivity> detail = detail(bon);
        WebView page = page(detail);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("10% &lt;Rabatt&gt;") && html.contains("bis Ende") && html.contains("Einlösen"));
        assertFalse(html.contains("###"));

        // The begin-process link carrying the bon's id marks the bon redeemed.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "swidroapp-redeem://begin-process/r-100");
        assertTrue(DataHelper.getInstance(app).isBonRedeemed(bon));
        // After the singletons are reset, the bon still reads as redeemed, so redemption is kept
        // beyond the in-memory instance.
        TestSupport.resetSingletons();
        assertTrue(DataHelper.getInstance(app).isBonRedeemed(bon));
        // Redeeming alone leaves the screen open. Only the end-process link finishes the activity.
        assertFalse(detail.get().isFinishing());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "swidroapp-redeem://end-process");
        assertTrue(detail.get().isFinishing());
    }

    @Test
    public void localBonShowsItsCreationDateAndOtherLinksOpenAViewer() throws Exception {
        WebView page = page(detail(new JSONObject(LOCAL_BON)));
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("bon_detail.png") && html.contains("Erstellt am"));

        // A link the page does not handle itself is passed on as an ACTION_VIEW intent with the
        // same URL.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://talvotro.example/");
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("http://talvotro.example/", viewer.getDataString());
    }

    /**
     * Opens the main activity and taps the bons button. It idles the main looper so that the
     * fragment transaction runs, then waits until the list adapter holds exactly the given number
     * of rows.
     */
    private ListView bonsList(int rows) throws Exception {
        TalvotroActivity activity = Robolectric.setupActivity(TalvotroActivity.class);
        activity.findViewById(R.id.bonsScreenButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CouponListFragment bons = (CouponListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        TestSupport.idleUntil(() -> bons.getListAdapter().getCount() == rows);
        return bons.getListView();
    }

    /**
     * Joins the title of each row with "|". Each row view is built fresh by passing a null
     * convertView, so no recycled row can show stale text.
     */
    private static String rowTexts(ListView list) {
        ListAdapter adapter = list.getAdapter();
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView title = adapter.getView(i, null, list).findViewById(R.id.title);
            texts.append(i > 0 ? "|" : "").append(title.getText());
        }
        return texts.toString();
    }

    private static View image(ListView list, int row) {
        return list.getAdapter().getView(row, null, list).findViewById(R.id.img);
    }

    /**
     * Builds, creates, starts and resumes a DetailActivity for the given bon in the "coupon"
     * context.
     */
    private static ActivityController<DetailActivity> detail(JSONObject item) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra(DetailActivity.EXTRA_CONTEXT, "coupon")
                .putExtra(DetailActivity.EXTRA_OPTIONS, item.toString());
        return Robolectric.buildActivity(DetailActivity.class, intent).setup();
    }

    /**
     * The looper is idled first so that the detail fragment is attached. The fragment's root view
     * is the WebView.
     */
    private static WebView page(ActivityController<DetailActivity> detail) {
        shadowOf(Looper.getMainLooper()).idle();
        return (WebView) detail.get().getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
    }
}
