/*
 * Process-wide store of push registration state kept in the default SharedPreferences: the
 * registration token with the app version code it was saved under, and a JSON array of
 * subscription tags. The singleton loads the tags once at construction and keeps them in memory.
 * addTag and removeTag update that array and write it back, and adding a tag also starts
 * RegistrationService so the server receives the new tag list. RegistrationService reads the
 * public key, secret and device fields when it builds request headers.
 */
package com.garrelia.wgpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

public class PushManager {
	private Context context;
	private static PushManager singletonInstance;
	private Class<? extends BroadcastReceiver> intentBroadcastReceiverClass;

	public String appKey = "";
	public String appSecret = "";
	public String deviceIdentifier = "";

	/**
	 * Starts empty, so it stays a valid array when the constructor cannot parse the stored tags.
	 */
	private JSONArray tags = new JSONArray();

	private final static String PROPERTY_REG_ID = "registration_id";
	private final static String PROPERTY_APP_VERSION = "appVersion";

	private String gcmId;

	private PushManager(Context ctx) {
		context = ctx;

		try {
			SharedPreferences prefs = getGCMPreferences();
			// same key that addTag and removeTag write to
			String localTags = prefs.getString("ch.appservices.push.tag", "");
			// When nothing is stored, or the text is not a JSON array, this throws JSONException
			// and the empty array from the field initializer is kept.
			tags = new JSONArray(localTags);
		} catch(JSONException ignore) {

		}
	}

	/**
	 * Later calls ignore their ctx and return the instance built from the first one.
	 */
	public static PushManager getInstance(Context ctx) {
		if(singletonInstance == null) {
			singletonInstance = new PushManager(ctx);
		}
		return singletonInstance;
	}

	public void setIntentBroadcastReceiver(Class<? extends BroadcastReceiver> _class) {
		intentBroadcastReceiverClass = _class;
	}

	public Class<? extends BroadcastReceiver> getIntentBroadcastReceiver() {
		return intentBroadcastReceiverClass;
	}

	public String getAPID() {
		return "";
	}

	public void setAlias(String alias) {

	}

	/**
	 * Stores the token together with the current version code, which getGcmId compares later;
	 * commit writes synchronously.
	 */
	public void setGcmId(String _gcmId) {
		final SharedPreferences prefs = getGCMPreferences();
		int appVersion = getAppVersion(context);
		Log.i("TALVOTRO", "Saving regId on app version " + appVersion + " gcmId:" +_gcmId);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, _gcmId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Returns "" when no token is stored or when it was saved under a different version code. For
	 * example, a token saved at version 5 and read at version 6 gives "", so the caller has to
	 * register again. The Integer.MIN_VALUE default means a token with no stored version never
	 * matches.
	 */
	public String getGcmId() {
		final SharedPreferences prefs = getGCMPreferences();
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i("TALVOTRO", "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i("TALVOTRO", "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Ignores null, empty and already present tags. Otherwise it appends the tag, saves the whole
	 * array and starts RegistrationService with ACTION_UPDATE_REGISTRATION. It is synchronized
	 * together with removeTag, so their read-modify-write steps on tags do not interleave.
	 */
	public synchronized void addTag(String newTag) {
		Log.e("TALVOTRO", "addTag "+newTag);
		if(newTag != null && ! newTag.isEmpty()) {
			for (int i = 0; i < tags.length(); i++) {
				String inTag = tags.optString(i);
				if (newTag.equals(inTag)) {
					return;
				}
			}
			tags.put(newTag);
			SharedPreferences prefs = getGCMPreferences();
			prefs.edit().putString("ch.appservices.push.tag", tags.toString()).commit();

			Log.e("TALVOTRO", "will force updateRegistration");
			Intent intent = new Intent(context, RegistrationService.class);
			intent.setAction(RegistrationService.ACTION_UPDATE_REGISTRATION);
			context.startService(intent);
		}
	}

	/**
	 * Builds a new array without any entry equal to removeTag, so every duplicate is dropped, and
	 * saves it. Unlike addTag, it does not start a registration update.
	 */
	public synchronized void removeTag(String removeTag) {
		if(removeTag != null && ! removeTag.isEmpty()) {
			JSONArray newTags = new JSONArray();
			for (int i = 0; i < tags.length(); i++) {
				String inTag = tags.optString(i);
				if (! removeTag.equals(inTag)) {
					newTags.put(inTag);
				}
			}
			tags = newTags;
			SharedPreferences prefs = getGCMPreferences();
			prefs.edit().putString("ch.appservices.push.tag", tags.toString()).commit();
		}
	}

	/**
	 * Returns the live array itself, so a change made through it alters the in-memory tags without
	 * being saved.
	 */
	public JSONArray getTags() {
		return tags;
	}

	private SharedPreferences getGCMPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Version code of the installed package; the lookup is for the app's own package name.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
