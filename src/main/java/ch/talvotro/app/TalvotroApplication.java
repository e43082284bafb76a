/*
 * Application startup stores a random per-install device identifier in the default preferences and
 * sets a user agent that holds the installed version name. It builds the analytics tracker lazily,
 * on the first request for it.
 */
package ch.talvotro.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.UUID;

public class TalvotroApplication extends Application {
	public static final boolean D = true;
	public static final String APP_DEVICE_IDENTIFIER = "ch.talvotro.app.TalvotroApplication.APP_DEVICE_IDENTIFIER";
	
	/**
	 * Static and mutable so other code can read the agent string set during onCreate; it is
	 * replaced whenever setUserAgentString runs.
	 */
	public static String USER_AGENT_STRING = "TalvotroApp/1.0 Android";
	
	private static final String PROPERTY_ID = "YOUR_GA_PROPERTY_ID";
	private Tracker mTracker;
	
	@Override
	public void onCreate() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The identifier is created only once: later launches find the key and keep the stored
		// value.
		if (sp.contains(APP_DEVICE_IDENTIFIER) == false) {
			String appIdentifier = UUID.randomUUID().toString();
			sp.edit()
				.putString(APP_DEVICE_IDENTIFIER, appIdentifier)
				.apply();
		}
		
		// If the package lookup fails, USER_AGENT_STRING keeps its default "TalvotroApp/1.0
		// Android".
		try {
			PackageInfo pinfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
			String versionName = pinfo.versionName;
			// For a versionName of 2.3 this gives "TalvotroApp/2.3 Android".
			String userAgent = "TalvotroApp/" + versionName + " Android";
			setUserAgentString(userAgent);
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		super.onCreate();
	}
	

	public static void setUserAgentString(String userAgent) {
		USER_AGENT_STRING = userAgent;
	}
	
	
	/**
	 * Synchronized so two threads asking at once build one tracker; later calls return the same
	 * instance.
	 */
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker(R.xml.analytics);
		}
		return mTracker;
	}
}
