/*
 * The launcher screen. The three buttons swap fragments in R.id.container, and a new start opens
 * on the card screen. onCreate also sets up the push manager singleton with the stored device
 * identifier, the app key and secret, and the receiver class. When the push manager has no GCM id
 * yet, it registers in the background and then starts RegistrationService.
 */
package ch.talvotro.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import ch.talvotro.app.IntentReceiver;
import ch.talvotro.app.R;
import ch.talvotro.app.TalvotroApplication;
import ch.talvotro.app.fragment.CardFragment;
import ch.talvotro.app.fragment.CouponListFragment;
import ch.talvotro.app.fragment.LocationFragment;

import com.garrelia.wgpush.PushManager;
import com.garrelia.wgpush.RegistrationService;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * The launcher: opens on the member cards and switches between cards, bons and locations. It also
 * hands the push library the device identifier, app key and secret, and registers with GCM when
 * no id is stored.
 */
public class TalvotroActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * The GCM sender id passed to register. The key and secret below are set on the push manager
	 * on every onCreate.
	 */
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final String PUSH_APP_KEY = "YOUR_WGPUSH_APP_KEY";
	private static final String PUSH_APP_SECRET = "YOUR_WGPUSH_APP_SECRET";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_talvotro);
		findViewById(R.id.cardScreenButton).setOnClickListener(this);
		findViewById(R.id.bonsScreenButton).setOnClickListener(this);
		findViewById(R.id.locationScreenButton).setOnClickListener(this);
		// After recreation the fragment manager already holds the current screen, so the card
		// screen is added only on a fresh start.
		if (savedInstanceState == null) {
			showScreen(new CardFragment());
		}

		PushManager pushManager = PushManager.getInstance(getApplicationContext());
		// Read from the default shared preferences, with "" when no identifier has been stored.
		pushManager.deviceIdentifier = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString(TalvotroApplication.APP_DEVICE_IDENTIFIER, "");
		pushManager.appKey = PUSH_APP_KEY;
		pushManager.appSecret = PUSH_APP_SECRET;
		pushManager.setIntentBroadcastReceiver(IntentReceiver.class);
		// An empty GCM id means the app has not registered yet. Once setGcmId has stored an id,
		// later starts skip registration.
		if (pushManager.getGcmId().isEmpty()) {
			registerInBackground(getApplicationContext());
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cardScreenButton) {
			showScreen(new CardFragment());
		} else if (v.getId() == R.id.bonsScreenButton) {
			showScreen(new CouponListFragment());
		} else if (v.getId() == R.id.locationScreenButton) {
			showScreen(new LocationFragment());
		}
	}

	/**
	 * Uses replace, so the container holds one screen at a time. Nothing is added to the back
	 * stack, so Back leaves the activity instead of going to the previous screen.
	 */
	private void showScreen(Fragment screen) {
		getSupportFragmentManager().beginTransaction().replace(R.id.container, screen).commit();
	}

	/**
	 * Static and given the application context, so the task keeps no reference to the activity
	 * while it waits on the network.
	 */
	private static void registerInBackground(final Context context) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					// register is a blocking network call, which is why it runs in doInBackground
					// and not on the main thread.
					return GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
				} catch (IOException e) {
					Log.w("TALVOTRO", "GCM registration failed", e);
					// null marks a failed registration, so onPostExecute stores nothing and the
					// next onCreate tries again.
					return null;
				}
			}

			@Override
			protected void onPostExecute(String gcmId) {
				if (gcmId != null) {
					// The id is stored before RegistrationService is started, so the service can
					// read it from the push manager.
					PushManager.getInstance(context).setGcmId(gcmId);
					Intent intent = new Intent(context, RegistrationService.class);
					intent.setAction(RegistrationService.ACTION_UPDATE_REGISTRATION);
					context.startService(intent);
				}
			}
		}.execute();
	}
}
