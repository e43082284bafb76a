/*
 * Checks app start-up and the launcher. The stored device identifier survives a second run of the
 * application's onCreate. Each bottom button then puts its own fragment in the container and sets
 * the matching activity title.
 */
package ch.talvotro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import ch.talvotro.app.activity.TalvotroActivity;
import ch.talvotro.app.fragment.CardFragment;
import ch.talvotro.app.fragment.CouponListFragment;
import ch.talvotro.app.fragment.LocationFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // Clears the singletons left by earlier tests, so this test's application builds fresh
        // ones.
        TestSupport.resetSingletons();
    }

    @Test
    public void startKeepsTheDeviceIdentifierAndMovesBetweenTheThreeScreens() {
        TalvotroApplication app = (TalvotroApplication) RuntimeEnvironment.getApplication();
        // Robolectric has already created the application and run its onCreate, so an identifier
        // is expected to exist before the explicit call below.
        String identifier = PreferenceManager.getDefaultSharedPreferences(app)
                .getString(TalvotroApplication.APP_DEVICE_IDENTIFIER, null);
        assertNotNull(identifier);
        // A second onCreate must keep the stored identifier rather than make a new one.
        app.onCreate();
        assertEquals(identifier, PreferenceManager.getDefaultSharedPreferences(app)
                .getString(TalvotroApplication.APP_DEVICE_IDENTIFIER, null));
        assertEquals("TalvotroApp/1.2 Android", TalvotroApplication.USER_AGENT_STRING);

        TalvotroActivity activity = Robolectric.setupActivity(TalvotroActivity.class);
        // Each screen is expected to set the activity title: Kundenkarte for cards, Bons and
        // Filialen for the other two.
        assertTrue(screen(activity) instanceof CardFragment);
        assertEquals("Kundenkarte", activity.getTitle().toString());

        activity.findViewById(R.id.bonsScreenButton).performClick();
        assertTrue(screen(activity) instanceof CouponListFragment);
        assertEquals("Bons", activity.getTitle().toString());

        activity.findViewById(R.id.locationScreenButton).performClick();
        assertTrue(screen(activity) instanceof LocationFragment);
        assertEquals("Filialen", activity.getTitle().toString());
    }

    private static Fragment screen(TalvotroActivity activity) {
        // Fragment transactions are committed asynchronously, so the main looper is run before the
        // container is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
