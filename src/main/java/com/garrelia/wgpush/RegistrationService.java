/*
 * Started service that sends the device's push registration to the server. An
 * ACTION_UPDATE_REGISTRATION start builds a JSON body from PushManager's token and tags plus the
 * package's version name and package name. It queues that body as a Volley request whose headers
 * carry PushManager's key, secret and device identifier. The service stops itself once the request
 * succeeds or fails, and a newer update cancels a request that is still in flight.
 */
package com.garrelia.wgpush;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import ch.talvotro.app.TalvotroApplication;
import ch.talvotro.app.helper.VolleyUtility;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationService extends Service {
    /**
     * Action that PushManager.addTag sends to trigger a fresh registration upload.
     */
    public static final String ACTION_UPDATE_REGISTRATION = "com.garrelia.wgpush.registration.ACTION_UPDATE_REGISTRATION";

    public static final String EXTRA_SUBMIT_EMAILADDRESS = "com.garrelia.wgpush.registration.EXTRA_SUBMIT_EMAILADDRESS";
    public static final String EXTRA_SUBMIT_USERNAME = "com.garrelia.wgpush.registration.EXTRA_SUBMIT_USERNAME";

    private JsonObjectRequest currentRegistrationRequest = null;

    /**
     * Not bindable; callers use startService.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Other actions are ignored. START_NOT_STICKY means the system does not recreate the service
     * after killing it while no start commands are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("TALVOTRO", "Received start id " + startId + ": " + intent);

        if (ACTION_UPDATE_REGISTRATION.equals(intent.getAction())) {
            updateRegistration();
        }
        return START_NOT_STICKY;
    }

    private void updateRegistration() {
        // Cancelling the earlier request means only the newest tag set is delivered, and the
        // cancelled request's listeners are not called.
        if (currentRegistrationRequest != null && !currentRegistrationRequest.isCanceled()) {
            currentRegistrationRequest.cancel();
        }

        String requestUrl = "https://www.pushservice.example/webservice/api/registration/update/";
        JSONObject jsonObject = new JSONObject();

        // A JSONException from any put is swallowed, so the body keeps the fields set before it
        // and is still sent.
        try {
            // getGcmId may return "" when no valid token exists, and the body is still sent with
            // that value.
            jsonObject.put("pushtoken", PushManager.getInstance(getApplicationContext()).getGcmId());
            jsonObject.put("platform", "android");
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                jsonObject.put("version", packageInfo.versionName);
                jsonObject.put("bundle", packageInfo.packageName);
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException("Could not get package name: " + e);
            }

            JSONArray tags = PushManager.getInstance(getApplicationContext()).getTags();
            jsonObject.put("tags", tags);
            Log.i("TALVOTRO", jsonObject.toString(3));
        } catch (JSONException e) {
        }

        // With a non-null body and no explicit method, Volley's JsonObjectRequest sends a POST.
        // Both listeners stop the service, so it ends after one round trip whatever the outcome.
        currentRegistrationRequest = new JsonObjectRequest(requestUrl, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                stopSelf();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                stopSelf();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-agent", TalvotroApplication.USER_AGENT_STRING);
                headers.put("x-wgpush-app", PushManager.getInstance(getApplicationContext()).appKey);
                headers.put("x-wgpush-secret", PushManager.getInstance(getApplicationContext()).appSecret);
                headers.put("x-wgpush-device", PushManager.getInstance(getApplicationContext()).deviceIdentifier);
                return headers;
            }
        };
        // Queued on the shared Volley queue, which does the network work off the main thread and
        // delivers the listener callbacks back on it.
        VolleyUtility.getInstance(RegistrationService.this).addToRequestQueue(currentRegistrationRequest);
    }
}
