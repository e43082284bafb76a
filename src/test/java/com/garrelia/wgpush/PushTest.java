/*
 * Robolectric tests of push handling, the push tag store and GCM registration. receive sends a
 * broadcast with the c2dm RECEIVE action. It checks that the broadcast starts GcmIntentService
 * while holding a wake lock, then runs the service and collects the posted notifications. Tags are
 * stored in default shared preferences as a JSON array string, and adding a new tag starts
 * RegistrationService. The registration test keeps the request queue stopped so that the
 * registration POST can be inspected.
 */
package com.garrelia.wgpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import ch.talvotro.app.TalvotroApplication;
import ch.talvotro.app.TestSupport;
import ch.talvotro.app.activity.TalvotroActivity;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void pushWithAnAlertBecomesANotificationThatOpensTheApp() {
        // A non-empty alert becomes a notification titled "Talvotro" with the alert as its text.
        // Its content intent opens TalvotroActivity.
        Notification notification = receive(new Intent().putExtra("alert", "Neue Bons!")).get(0);
        assertEquals("Talvotro", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Neue Bons!", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(TalvotroActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void emptyAlertsSendErrorsAndDeletedNoticesPostNothing() {
        // An empty alert, a send_error and a deleted_messages push all post nothing. Because
        // getAllNotifications returns every notification posted so far, each call also shows that
        // none of the earlier ones posted.
        assertTrue(receive(new Intent().putExtra("alert", "")).isEmpty());
        assertTrue(receive(new Intent().putExtra("alert", "x").putExtra("message_type", "send_error")).isEmpty());
        assertTrue(receive(new Intent().putExtra("alert", "x").putExtra("message_type", "deleted_messages")).isEmpty());
    }

    @Test
    public void tagsAreStoredOnceAndAddingOneUpdatesTheRegistration() {
        // The stored list holds "a" twice. Removing "a" drops both copies and leaves ["b"].
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("ch.appservices.push.tag", "[\"a\",\"b\",\"a\"]").commit();
        PushManager push = PushManager.getInstance(app);
        push.removeTag("a");
        assertEquals("[\"b\"]", storedTags());
        // Adding the existing "b" or an empty tag changes nothing and starts no service. Only the
        // new "c" is appended and triggers a registration update.
        push.addTag("b");
        push.addTag("");
        assertNull(shadowOf(app).getNextStartedService());
        push.addTag("c");
        assertEquals("[\"b\",\"c\"]", storedTags());
        assertEquals(RegistrationService.ACTION_UPDATE_REGISTRATION, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void gcmIdIsKeptForTheAppVersionItWasStoredUnder() {
        PushManager push = PushManager.getInstance(app);
        push.setGcmId("id-1");
        assertEquals("id-1", push.getGcmId());
        // Once the stored appVersion is changed to 11, the stored id no longer counts and getGcmId
        // returns an empty string.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("appVersion", 11).commit();
        assertEquals("", push.getGcmId());
    }

    @Test
    public void startRegistersWithGcmAndPostsTheRegistration() throws Exception {
        // With the queue stopped, the registration POST stays queued so the test can inspect it.
        // Starting the activity leads to a GCM id, which the test waits for.
        TestSupport.queue().stop();
        Robolectric.setupActivity(TalvotroActivity.class);
        PushManager push = PushManager.getInstance(app);
        TestSupport.idleUntil(() -> !push.getGcmId().isEmpty());
        push.addTag("talvotro-filiale-82");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationService.ACTION_UPDATE_REGISTRATION, started.getAction());

        ServiceController<RegistrationService> service = Robolectric.buildService(RegistrationService.class, started);
        // startCommand(0, 1) passes flags 0 and start id 1, running the service's handling of the
        // update intent.
        service.create().startCommand(0, 1);
        List<Request<?>> queued = new ArrayList<Request<?>>();
        // The filter adds each POST to queued. add returns true, so the negated result is false
        // and nothing is cancelled, which leaves the request in the queue.
        TestSupport.queue().cancelAll(request -> request.getMethod() == Request.Method.POST && !queued.add(request));
        Request<?> registration = queued.get(0);
        JSONObject body = new JSONObject(new String(registration.getBody(), "UTF-8"));
        assertEquals(push.getGcmId(), body.getString("pushtoken"));
        // The body carries the platform, app version, package name and the tag list.
        assertEquals("android 1.2 ch.talvotro.app [\"talvotro-filiale-82\"]", body.getString("platform") + " "
                + body.getString("version") + " " + body.getString("bundle") + " " + body.getJSONArray("tags"));
        assertEquals("TalvotroApp/1.2 Android", registration.getHeaders().get("User-agent"));
        // The device header matches the identifier stored in preferences under
        // APP_DEVICE_IDENTIFIER. The app and secret headers carry the configured push key values.
        assertEquals(PreferenceManager.getDefaultSharedPreferences(app).getString(TalvotroApplication.APP_DEVICE_IDENTIFIER, null),
                registration.getHeaders().get("x-wgpush-device"));
        assertEquals("YOUR_WGPUSH_APP_KEY", registration.getHeaders().get("x-wgpush-app"));
        assertEquals("YOUR_WGPUSH_APP_SECRET", registration.getHeaders().get("x-wgpush-secret"));

        // A failed registration request makes the service stop itself.
        registration.deliverError(new VolleyError());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * Sends the push broadcast and idles the main looper so that the receiver runs. It asserts
     * that the receiver started GcmIntentService and that the latest wake lock is held. Then it
     * handles the intent directly, checks that the lock was released, and returns all
     * notifications posted.
     */
    private List<Notification> receive(Intent push) {
        app.sendBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), work.getComponent().getClassName());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        Robolectric.setupService(GcmIntentService.class).onHandleIntent(work);
        assertFalse(wakeLock.isHeld());
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private String storedTags() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString("ch.appservices.push.tag", "");
    }
}
