// Stand-in for Google Play services' analytics tracker: a hit is written to the log (tag
// "GoogleAnalytics") with the screen name set before it, instead of being sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("GoogleAnalytics", "hit screen=" + screenName + " " + hit);
    }
}
