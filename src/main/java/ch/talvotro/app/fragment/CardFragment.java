/*
 * Shows the user's stored loyalty cards in a list and, on demand, swaps the list for a camera
 * preview that scans QR codes. A decoded code of the form v1:::iv:::ciphertext is decrypted into a
 * JSON payload and checked against the store coupon configuration, its age and earlier scans. Its
 * points are then added to a member card kept per store and card type. When a card reaches the
 * configured minimum, whole multiples of it become local vouchers, any remainder stays on the
 * card, and all cards are written back to shared preferences as one JSON array. The coupon
 * configuration comes from a cached file or a bundled raw resource and is then refreshed over the
 * network and re-read, while the camera manager and capture handler live only between startScan
 * and stopScan.
 */
package ch.talvotro.app.fragment;

import adapted.com.google.zxing.client.android.CaptureActivityHandler;
import adapted.com.google.zxing.client.android.camera.CameraManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.talvotro.app.R;
import ch.talvotro.app.TalvotroApplication;
import ch.talvotro.app.helper.DataHelper;
import ch.talvotro.app.helper.VolleyUtility;
import ch.talvotro.app.util.CryptLib;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.garrelia.wgpush.PushManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardFragment extends Fragment implements View.OnClickListener, SurfaceHolder.Callback {
    /**
     * Flipped only by startScan and stopScan; onClick reads it to decide which of the two to call,
     * and both return early when it already has the target value.
     */
    boolean isScanning = false;
    Button scanButton;
    ListView cardListView;
    SurfaceView cameraPreviewSurfaceView;
    /**
     * True between surfaceCreated and surfaceDestroyed; stopScan detaches this fragment from the
     * surface holder only when no surface exists any more.
     */
    private boolean hasSurface;

    /**
     * Created anew on each startScan, closed in stopScan and exposed through getCameraManager.
     */
    private CameraManager cameraManager;
    /**
     * Null outside a scan; initCamera creates it once the driver is open, and stopScan quits it
     * synchronously before the camera is closed.
     */
    private CaptureActivityHandler handler;
    private Collection<BarcodeFormat> decodeFormats;
    private Map<DecodeHintType, ?> decodeHints;
    private String characterSet;

    private CardArrayAdapter membercardAdapter;

    /**
     * Array of store configurations matched by "uid"; each carries a "store" name and a "conf"
     * object keyed by card type whose entries hold "min", "reward" and "text". Replaced as a whole
     * by loadLocalCouponConfig.
     */
    private JSONArray couponConfig = null;
    private JsonArrayRequest loadRemoteCouponConfigRequest;

    /**
     * Member cards keyed by "cid", which is the store uid and the card type joined by a dash, e.g.
     * uid 82 and type amount give "82-amount". Rebuilt from preferences by loadMemberCards and
     * changed in place by each accepted scan.
     */
    private JSONObject memberCardsById;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // No preview surface exists until surfaceCreated reports one.
        hasSurface = false;
        // The adapter is created before the configuration loads so loadLocalCouponConfig can
        // notify it once the config is parsed.
        membercardAdapter = new CardArrayAdapter(getActivity(), android.R.layout.simple_list_item_activated_1);
        // The local load gives the list a configuration at once; the remote request later
        // overwrites the cached file and triggers another local load.
        loadLocalCouponConfig();
        loadRemoteCouponConfig();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_card, container, false);
        scanButton = (Button) rootView.findViewById(R.id.startScanButton);
        scanButton.setOnClickListener(this);
        cardListView = (ListView) rootView.findViewById(R.id.cardListView);
        cameraPreviewSurfaceView = (SurfaceView) rootView.findViewById(R.id.cameraPreviewSurfaceView);
        cameraPreviewSurfaceView.getHolder().addCallback(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter must be attached before loadMemberCards fills it, so the stored cards appear
        // as soon as they are added.
        cardListView.setAdapter(membercardAdapter);
        loadMemberCards();

        TalvotroApplication application = (TalvotroApplication)getActivity().getApplication();
        // Records a screen view for this fragment through the application's Google Analytics
        // tracker.
        Tracker t = application.getDefaultTracker();
        t.setScreenName(getString(R.string.tracker_screen_card));
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onResume() {
        getActivity().setTitle(R.string.title_kundenkarte);
        super.onResume();
    }

    @Override
    public void onPause() {
        // Leaving the foreground releases the camera and brings the card list back, so a resumed
        // fragment never starts with an open camera.
        stopScan();        
        super.onPause();
    }
    
    @Override
    public void onDetach() {
        // The response listener calls getActivity, so a pending configuration request is cancelled
        // before the fragment loses its activity.
        if (loadRemoteCouponConfigRequest != null && !loadRemoteCouponConfigRequest.isCanceled()) {
            Log.e("TALVOTRO", "cancelling request");
            loadRemoteCouponConfigRequest.cancel();
        }
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        // Only the scan button registers this listener; it toggles between starting and stopping
        // the camera.
        if (v.equals(scanButton)) {
            if (isScanning) {
                stopScan();
            } else {
                startScan();
            }
        }
    }

    /**
     * Credits a decrypted payload: the store uid must appear in couponConfig, the current time
     * must fall within 30 minutes after the creation time "cr", and "uuid" must be non-empty and
     * unknown to DataHelper. Each rejection shows a dialog or logs and returns without touching
     * any card. Otherwise the scan is recorded, its points are added to a new or existing member
     * card, and checkWinnerConditionForMemberCard decides on vouchers and persists the cards.
     */
    public void onPayloadDetected(JSONObject payload) {

        String storeUid = payload.optString("uid");
        JSONObject storeConfigForCard = null;
        // Linear search over the configuration; the first entry with the payload's uid wins.
        synchronized (this) {
            for (int i = 0; i < couponConfig.length(); i++) {
                JSONObject config = couponConfig.optJSONObject(i);
                if (config != null && storeUid.equals(config.optString("uid"))) {
                    storeConfigForCard = config;
                    break;
                }
            }
        }

        // process card
        if (storeConfigForCard == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.scan_result_error_noconfig_title);
            builder.setMessage(R.string.scan_result_error_noconfig_message);
            builder.show();
        } else {

            // check if payload is valid (issue date)
            double scanTime = System.currentTimeMillis() / 1000L;
            // "cr" is a creation time in seconds since the epoch, compared with the current time,
            // also truncated to whole seconds.
            double creationTime = payload.optDouble("cr");
            // Example: "cr" of 1000 gives a limit of 2800; a scan at 2900 is rejected as expired,
            // and so is one at 900, which is before creation.
            double validUntilTime = creationTime + 60 * 30 /* valid until 30 mins after creation */;

            // handle invalid payloads
            if (scanTime > validUntilTime || scanTime < creationTime) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.scan_result_error_expired_title);
                builder.setMessage(R.string.scan_result_error_expired_message);
                builder.show();
                return;
            }
            String scanUUID = payload.optString("uuid");
            if (scanUUID.equals("")) {
                Log.e("TALVOTRO", "MISSNG UUID in PAYLOAD");
                return;
            }

            // check if this scan was already scanned
            DataHelper dataHelper = DataHelper.getInstance(getActivity().getApplicationContext());
            // Refusing a known uuid keeps the same QR code from crediting points twice, even
            // across restarts, since the check goes through DataHelper.
            if (dataHelper.hasScanWithIdentifier(scanUUID)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.scan_result_error_alreadyscanned_title);
                builder.setMessage(R.string.scan_result_error_alreadyscanned_message);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.alert_ok_option, null);
                builder.show();

                return;
            }

            // now save this scan item
            try {
                // The scan is stored before any card changes, so a repeat of this code is rejected
                // later even if the card update below fails.
                JSONObject newScanItem = new JSONObject();
                newScanItem.putOpt("identifier", scanUUID);
                newScanItem.putOpt("scanned", System.currentTimeMillis() / 1000L);
                newScanItem.putOpt("payload", payload.toString());
                dataHelper.insertScanItem(newScanItem);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            // Example: uid "82" and type "amount" give the key "82-amount", the same form
            // loadMemberCards expects in "cid".
            String cardId = payload.optString("uid")+"-"+payload.optString("type");
            JSONObject selectedMemberCard = memberCardsById.optJSONObject(cardId);
            if (selectedMemberCard == null) {
                Log.e("TALVOTRO", "CREATE NEW MEMBER CARD");
                // create new card
                try {
                    // A new card copies uid, type, points and store name from the payload, and its
                    // scan list starts with this scan's uuid.
                    JSONObject newMemberCard = new JSONObject();
                    newMemberCard.put("cid", cardId);
                    newMemberCard.put("uid", payload.opt("uid"));
                    newMemberCard.put("type", payload.opt("type"));
                    newMemberCard.put("points", payload.opt("points"));
                    newMemberCard.put("store", payload.opt("store"));

                    JSONArray scans = new JSONArray();
                    scans.put(scanUUID);
                    newMemberCard.put("scans", scans);

                    memberCardsById.put(cardId, newMemberCard);
                    // Subscribes the device to a push tag for this store, e.g.
                    // "talvotro-filiale-82" for uid 82.
                    String tag = String.format("talvotro-filiale-%s", payload.optString("uid"));
                    PushManager.getInstance(getActivity().getApplicationContext()).addTag(tag);
                } catch (JSONException e) {

                }
            } else {
                // update member card
                try {
                    Log.e("TALVOTRO", "UPDATE MEMBER CARD");
                    // Points accumulate: a card at 3 receiving a payload worth 2 ends at 5.
                    double points = selectedMemberCard.optDouble("points");
                    points = points + payload.optDouble("points");
                    selectedMemberCard.put("points", points);

                    // The uuid is appended to the card's existing scan list; a card stored without
                    // one gets a fresh list.
                    JSONArray scans = selectedMemberCard.optJSONArray("scans");
                    if (scans != null) {
                        scans.put(scanUUID);
                    } else {
                        JSONArray newScans = new JSONArray();
                        newScans.put(scanUUID);
                        selectedMemberCard.put("scans", newScans);
                    }
                    memberCardsById.put(cardId, selectedMemberCard);
                } catch (JSONException e) {

                }
            }

            // finally save card to disk
            JSONObject memberCard = memberCardsById.optJSONObject(cardId);
            checkWinnerConditionForMemberCard(memberCard);

        }

    }

    /**
     * Turns card points into local vouchers. min comes from the store's conf entry for the card
     * type, and every full multiple of it creates one bon, saved through DataHelper. A remainder
     * above zero stays on a copy of the card, while a card with no remainder is removed. A dialog
     * reports the outcome; then the adapter and the "member_cards" preference are rebuilt from
     * memberCardsById.
     */
    private void checkWinnerConditionForMemberCard(JSONObject memberCard) {
        try {
            Log.e("TALVOTRO", "checkWinnerConditionForMemberCard "+memberCard.toString(4));
        } catch (JSONException e) {

        }
        String storeUid = memberCard.optString("uid");
        String cardId = memberCard.optString("cid");

        JSONObject storeConfigForCard = null;
        synchronized (this) {
            for (int i = 0; i < couponConfig.length(); i++) {
                JSONObject config = couponConfig.optJSONObject(i);
                if (config != null && storeUid.equals(config.optString("uid"))) {
                    storeConfigForCard = config;
                    break;
                }
            }
        }

        JSONObject cardConf = storeConfigForCard.optJSONObject("conf");
        JSONObject typeConf = cardConf != null ? cardConf.optJSONObject(memberCard.optString("type")) : null;
        // Without a type config there is no minimum, and the scan only earns the thank-you dialog.
        double minPoints = typeConf != null ? typeConf.optDouble("min") : Double.NaN;
        double points = memberCard.optDouble("points");

        // Example: min 10 and 23 points run the loop twice, creating two bons and leaving 3 points
        // on the card; exactly 10 points create one bon and remove the card.
        if (points >= minPoints) {

            Integer createdBons = 0;

            double remainingPoints = points;
            // New bons are appended to the list already stored, so earlier vouchers stay in place.
            JSONArray localBons = DataHelper.getInstance(getActivity()).getLocalBons();
            if (localBons == null) {
                localBons = new JSONArray();
            }

            while (remainingPoints >= minPoints) {
                try {
                    JSONObject localBon = new JSONObject();

                    localBon.put("type", "localbon");
                    localBon.put("cr", System.currentTimeMillis() / 1000L);
                    // add scans JSONArray as localbon scans reference
                    JSONArray scans = memberCard.optJSONArray("scans");
                    if (scans != null) {
                        localBon.put("scans", scans);
                    }
                    // Every bon gets a random lowercase UUID as its id, independent of the scan
                    // uuids.
                    localBon.put("id", UUID.randomUUID().toString().toLowerCase());
                    localBon.put("redeemable", "1");
                    localBon.put("text2", storeConfigForCard.optString("store"));
                    localBon.put("title1", typeConf.optString("reward"));
                    localBon.put("title2", typeConf.optString("reward"));
                    localBon.put("title3", typeConf.optString("text"));
                    localBon.put("text1", "");
                    localBon.put("valid_text", "");
                    localBon.put("valid_until", "");

                    localBons.put(localBon);

                    // The full list is saved after each appended bon, so bons created before a
                    // later failure in the loop stay stored.
                    DataHelper.getInstance(getActivity()).saveLocalBons(localBons);
                } catch (JSONException e) {

                }
                remainingPoints = remainingPoints - minPoints;
                createdBons++;
            }

            if (remainingPoints > 0) {
                // some points are left for current card
                JSONObject blankMemberCard;
                try {
                    // The copy comes from a string round trip, so the remainder card is a separate
                    // object that replaces the old entry under the same cid.
                    blankMemberCard = new JSONObject(memberCard.toString());
                    blankMemberCard.put("points",remainingPoints);
                    // add last scan to blank member card
                    JSONArray scans = memberCard.optJSONArray("scans");
                    if (scans != null) {
                        // Only the most recent scan is kept on the remainder card, since the
                        // earlier ones now belong to the bons just created.
                        String lastScandUUID = scans.getString(scans.length() - 1);
                        if (lastScandUUID != null && !lastScandUUID.isEmpty()) {
                            Log.e("TALVOTRO", "lastScandUUID: "+lastScandUUID);
                            JSONArray newScans = new JSONArray();
                            newScans.put(lastScandUUID);
                            blankMemberCard.put("scans",newScans);
                        }

                    }
                    memberCardsById.put(cardId, blankMemberCard);
                } catch (JSONException e) {

                }
            } else {
                memberCardsById.remove(cardId);
            }

            String alertTitle = getString(R.string.bons_erhalten_title_single);
            String alertText = getString(R.string.bons_erhalten_text_single);
            // Reaching this branch means points were at least min, so the loop ran at least once;
            // the plural texts appear only for two or more bons.
            if (createdBons > 1) {
                alertTitle = getString(R.string.bons_erhalten_title_multiple);
                alertText = String.format(getString(R.string.bons_erhalten_text_multiple), createdBons);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(alertTitle);
            builder.setMessage(alertText);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.alert_ok_option, null);
            builder.show();
            
        } else {
            // Below the minimum, the scan only earns a thank-you dialog titled with the store name
            // from the configuration.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(storeConfigForCard.optString("store"));
            builder.setMessage(getString(R.string.scan_thankyou_message));
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.alert_ok_option, null);
            builder.show();
        }

        // reload array adapter
        membercardAdapter.clear();
        // List order and stored order both follow the key iteration order of memberCardsById.
        JSONArray updatedMemberCards = new JSONArray();
        Iterator<String> iter = memberCardsById.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            JSONObject card = memberCardsById.optJSONObject(key);
            updatedMemberCards.put(card);
            membercardAdapter.add(card);
        }
        SharedPreferences prefs = getActivity().getSharedPreferences("ch.talvotro.app", Context.MODE_PRIVATE);
        // commit writes synchronously; loadMemberCards reads this same key and file on the next
        // start.
        prefs.edit().putString("member_cards", updatedMemberCards.toString()).commit();
    }

    /**
     * Reads the cached configuration file, or the bundled raw resource when that file does not
     * exist yet, and parses the whole text into couponConfig. Lines are joined without their
     * breaks, which JSON whitespace allows. Any parse or read error is swallowed and leaves the
     * previous configuration in place.
     */
    private void loadLocalCouponConfig() {
        try {
            InputStream inputStream = null;
            try {
                inputStream = getActivity().openFileInput("local_coupon_config.array");
            } catch (FileNotFoundException fnf) {
                inputStream = getResources().openRawResource(R.raw.couponconfig);
            }
            if ( inputStream != null ) {
                BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 512);
                StringBuilder total = new StringBuilder();
                for (String line; (line = r.readLine()) != null; ) {
                    total.append(line);
                }
                inputStream.close();
                r.close();
                couponConfig = new JSONArray(total.toString());
                // Redraws the list so rows pick up rewards and minimums from the new
                // configuration.
                if (membercardAdapter != null) {
                    membercardAdapter.notifyDataSetChanged();
                }
            }
        } catch (JSONException je) {

        } catch (UnsupportedEncodingException uee) {

        } catch (IOException ioe) {

        }
    }

    /**
     * Cancels any request still in flight, so only one configuration download is outstanding at a
     * time.
     */
    private void loadRemoteCouponConfig() {
        if (loadRemoteCouponConfigRequest != null && !loadRemoteCouponConfigRequest.isCanceled()) {
            loadRemoteCouponConfigRequest.cancel();
        }
        String url = getString(R.string.couponconfig_url);
        loadRemoteCouponConfigRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    // The response replaces the cached file that loadLocalCouponConfig prefers,
                    // then that method reloads it, so later starts use the newest configuration
                    // even offline.
                    FileOutputStream fos = getActivity().openFileOutput("local_coupon_config.array", Context.MODE_PRIVATE);
                    fos.write(response.toString().getBytes());
                    fos.close();
                    loadLocalCouponConfig();
                } catch (java.io.FileNotFoundException fnf) {
                    fnf.printStackTrace();
                } catch (java.io.IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TALVOTRO", "ERROR RESPONSE"+error);
            }
        });

        // Queued on the shared Volley request queue; the listeners run when the response arrives.
        VolleyUtility.getInstance(getActivity()).addToRequestQueue(loadRemoteCouponConfigRequest);
    }

    /**
     * Rebuilds memberCardsById and the adapter from the JSON array stored under "member_cards".
     * Entries that are not objects or have no "cid" are skipped, and a parse error leaves whatever
     * was loaded up to that point.
     */
    private void loadMemberCards() {
        memberCardsById = new JSONObject();
        SharedPreferences prefs = getActivity().getSharedPreferences("ch.talvotro.app", Context.MODE_PRIVATE);
        boolean contains = prefs.contains("member_cards");
        try {
            if (contains) {
                membercardAdapter.clear();
                // The empty default is never used, because the key is checked with contains first.
                JSONArray membercards = new JSONArray(prefs.getString("member_cards", ""));
                for (int i = 0; i < membercards.length(); i++) {
                    JSONObject memberCard = membercards.optJSONObject(i);
                    if (memberCard != null) {
                        String cardId = memberCard.optString("cid");
                        if (!cardId.isEmpty()) {
                            memberCardsById.put(cardId, memberCard);
                            membercardAdapter.add(memberCard);
                        }
                    }
                }
            }
        } catch (JSONException e) {

        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder == null) {
            Log.e("TALVOTRO", "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // Only records that a surface exists; the camera is opened by startScan, not by this
        // callback.
        if (!hasSurface) {
            hasSurface = true;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Shows the preview in place of the list, creates a new CameraManager and opens it on the
     * preview surface through initCamera; QR codes are set as the decode format.
     */
    private void startScan() {
        if (!isScanning) {
            cameraPreviewSurfaceView.setVisibility(View.VISIBLE);
            cardListView.setVisibility(View.INVISIBLE);

            cameraManager = new CameraManager(getActivity().getApplication());
            handler = null;
            SurfaceView surfaceView = (SurfaceView) getView().findViewById(R.id.cameraPreviewSurfaceView);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            initCamera(surfaceHolder);
            decodeFormats = null;
            characterSet = null;
            decodeFormats = EnumSet.of(BarcodeFormat.QR_CODE);
            isScanning = true;
        }
    }

    /**
     * Restores the list, stops and drops the capture handler before closing the camera driver,
     * and, when the surface is already gone, detaches this fragment from the surface holder.
     */
    private void stopScan() {
        if (isScanning) {
            cameraPreviewSurfaceView.setVisibility(View.INVISIBLE);
            cardListView.setVisibility(View.VISIBLE);

            if (handler != null) {
                handler.quitSynchronously();
                handler = null;
            }
            cameraManager.closeDriver();
            if (!hasSurface) {
                SurfaceView surfaceView = (SurfaceView) getView().findViewById(R.id.cameraPreviewSurfaceView);
                SurfaceHolder surfaceHolder = surfaceView.getHolder();
                surfaceHolder.removeCallback(this);
            }


            isScanning = false;
        }
    }

    /**
     * Refuses a null holder and skips a camera that is already open. Otherwise it sizes the
     * framing rectangle to the whole fragment view, opens the driver with the current display
     * rotation and creates the capture handler once. An IOException or RuntimeException is logged
     * and reported in a dialog.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (cameraManager.isOpen()) {
            Log.w("TALVOTRO", "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            // The display rotation is passed to openDriver along with the surface holder.
            int displayRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
            cameraManager.setManualFramingRect(getView().getWidth(),getView().getHeight());
            cameraManager.openDriver(surfaceHolder, displayRotation);

            if (handler == null) {
                handler = new CaptureActivityHandler(this, decodeFormats, decodeHints, characterSet, cameraManager);
            }
        } catch (IOException ioe) {
            Log.w("TALVOTRO", ioe);
            displayFrameworkBugMessageAndExit();
        } catch (RuntimeException e) {
            Log.w("TALVOTRO", "Unexpected error initializing camera", e);
            displayFrameworkBugMessageAndExit();
        }
    }

    /**
     * Shows a non-cancelable dialog with a single OK button; the fragment itself stays open.
     */
    private void displayFrameworkBugMessageAndExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.msg_camera_framework_bug));
        builder.setCancelable(false);
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    /**
     * Receives the decoded QR result and stops the scan first, so the list is visible for any
     * dialog. Only text split by ":::" into exactly three parts with the marker "v1" is decrypted:
     * the key is the 32-character SHA256 string of a string resource, the second part is the IV
     * and the third the Base64 ciphertext. Any decryption or JSON failure is silently dropped.
     */
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        stopScan();
        String[] parts = rawResult.getText().split(":::");
        if (parts.length == 3 && parts[0].equals("v1")) {
            String secret = getString(R.string.pwd_v1);
            try {
                CryptLib _crypt = new CryptLib();
                String key = CryptLib.SHA256(secret, 32); //32 bytes = 256 bit
                String iv = parts[1];
                String encryptedBase64Payload = parts[2];
                String decryptedDataPayload = _crypt.decrypt(
                        encryptedBase64Payload, key, iv);
                JSONObject pl = new JSONObject(decryptedDataPayload);
                onPayloadDetected(pl);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Builds a payload with the same fields a decrypted scan carries, a current creation time and
     * a fresh uuid, and feeds it straight to onPayloadDetected without camera or decryption.
     */
    private void simulateScannerResult() {
        double points = 3.00;
        String exportType = "amount";
        String uid = "82";
        String store = "Sample Store";
        Integer serial = 22;
        try {
            JSONObject payload = new JSONObject();
            payload.put("type", exportType);
            payload.put("points", points);
            payload.put("uid", uid);
            payload.put("store", store);
            payload.put("cr", System.currentTimeMillis() / 1000L);
            payload.put("serial", serial);
            payload.put("app", "android simulator user agent");
            payload.put("uuid", UUID.randomUUID().toString().toLowerCase());

            SharedPreferences talvotroPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            String appDeviceIdentifier = talvotroPrefs.getString(TalvotroApplication.APP_DEVICE_IDENTIFIER, "");
            payload.put("cre8or", appDeviceIdentifier);

            onPayloadDetected(payload);
        } catch (JSONException je) {

        }
    }

    /**
     * Renders member cards with one of two row layouts chosen by card type, drawing progress
     * toward the store's configured minimum.
     */
    protected class CardArrayAdapter extends ArrayAdapter<JSONObject> {

        private Context context;
        /**
         * Last nonzero size seen for the amount grid, kept because a grid that has not been laid
         * out yet reports zero.
         */
        private int amountGridLayoutWidth = 0;
        private int amountGridLayoutHeight = 0;

        public CardArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            this.context = context;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            JSONObject item = getItem(position);

            int result = -1;

            // View type 0 is an amount card and type 1 a value card; getView inflates the matching
            // layout for each.
            if ("amount".equals(item.optString("type"))) {
                result = 0;
            } else if ("value".equals(item.optString("type"))) {
                result = 1;
            } else {
                result = super.getItemViewType(position);
            }

            return result;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CardItemHolder viewHolder;
            if (convertView == null) {
                viewHolder = new CardItemHolder();
                LayoutInflater inflater = getActivity().getLayoutInflater();

                // Only a newly inflated row picks its layout here; a recycled row reuses the
                // holder stored in its tag.
                switch(getItemViewType(position)) {
                    case 0:
                        convertView = inflater.inflate(R.layout.listview_card_amount, parent, false);
                        viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
                        viewHolder.rewardTextView = (TextView) convertView.findViewById(R.id.rewardTextView);
                        viewHolder.progressView = (GridLayout) convertView.findViewById(R.id.progressView);

                        break;
                    case 1:
                        convertView = inflater.inflate(R.layout.listview_card_value, parent, false);

                        viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
                        viewHolder.rewardTextView = (TextView) convertView.findViewById(R.id.rewardTextView);
                        viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressView);
                        viewHolder.progressLeftTextView = (TextView) convertView.findViewById(R.id.progressLeftTextView);
                        viewHolder.progressCenterTextView = (TextView) convertView.findViewById(R.id.progressCenterTextView);
                        viewHolder.progressRightTextView = (TextView) convertView.findViewById(R.id.progressRightTextView);
                        break;
                }
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CardItemHolder) convertView.getTag();
            }

            JSONObject memberCard = this.getItem(position);

            if (memberCard != null && viewHolder != null) {

                String storeUid = memberCard.optString("uid");
                JSONObject storeConfigForCard = null;
                // Finds the store configuration by uid, the same linear search as in the fragment.
                synchronized (this) {
                    for (int i = 0; i < couponConfig.length(); i++) {
                        JSONObject config = couponConfig.optJSONObject(i);
                        if (config != null && storeUid.equals(config.optString("uid"))) {
                            storeConfigForCard = config;
                            break;
                        }
                    }
                }

                String cardType = memberCard.optString("type");
                // populate item
                viewHolder.titleTextView.setText(memberCard.optString("store"));


                // Rows without a matching store configuration or type entry keep only their store
                // title.
                JSONObject conf = storeConfigForCard != null ? storeConfigForCard.optJSONObject("conf") : null;
                if (conf != null) {
                    JSONObject detailConf = conf.optJSONObject(cardType);
                    if (detailConf != null) {

                        viewHolder.rewardTextView.setText(detailConf.optString("reward"));

                        if ("amount".equals(cardType)) {
                            // draw grid with one cell per required point

                            GridLayout grid = viewHolder.progressView;
                            // A grid that reports a width updates the cached size; otherwise the
                            // size from an earlier row is used.
                            if (grid.getWidth() > 0) {
                                amountGridLayoutWidth = grid.getWidth();
                                amountGridLayoutHeight = grid.getHeight();
                            }

                            if (amountGridLayoutWidth > 0) {

                                grid.removeAllViews();
                                grid.setColumnCount(5);
                                // One cell per required point, with 10 cells when the type entry
                                // has no "min".
                                int totalItems = detailConf.optInt("min", 10);

                                double currentPoints = memberCard.optDouble("points");
                                int rows;
                                // Rounds up to whole rows of five: 10 cells give 2 rows and 12
                                // give 3.
                                if (totalItems % 5 == 0) {
                                    rows = totalItems / 5;
                                } else {
                                    rows = (totalItems / 5) + 1;
                                }

                                final double spaceBetweenRows = 10;
                                final double paddingLeftRight = 20;
                                // Example: a grid 220 high with 3 rows gives cells (220 - 20) / 3,
                                // about 66 pixels high; a width of 440 gives (440 - 40) / 5 = 80
                                // pixels wide.
                                double height = (amountGridLayoutHeight - ((rows - 1) * spaceBetweenRows)) / (rows * 1.0);
                                double width = (amountGridLayoutWidth - paddingLeftRight * 2) / 5.0;

                                for (int c = 0; c < totalItems; c++) {
                                    ImageView cell = new ImageView(getActivity());
                                    cell.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                                    // Cells fill from the start: with 3 points, cells 1 to 3 are
                                    // active and the rest inactive.
                                    if ((c+1) > currentPoints) {
                                        cell.setImageResource(R.drawable.amount_bg_inactive);
                                    } else {
                                        cell.setImageResource(R.drawable.amount_bg_active);
                                    }
                                    grid.addView(cell, (int)width, (int)height);
                                }
                            } else {
                                Log.e("TALVOTRO", "gridview has no size"  );

                            }

                        } else if ("value".equals(cardType)) {
                            double requiredPoints = detailConf.optDouble("min", 500.00);
                            double currentPoints = memberCard.optDouble("points");
                            // Example: 125 of a 500 minimum gives 0.25, so the bar is set to 25
                            // and the labels read 0, 250 and 500.
                            double progress = currentPoints / requiredPoints;

                            viewHolder.progressBar.setProgress((int)(progress * 100));

                            viewHolder.progressLeftTextView.setText("0");
                            viewHolder.progressCenterTextView.setText(String.format("%.0f", requiredPoints / 2));
                            viewHolder.progressRightTextView.setText(String.format("%.0f", requiredPoints));

                        }
                    }
                }
            }

            return convertView;
        }
    }

    /**
     * Holds the looked-up views of one row: amount rows use progressView, value rows use
     * progressBar and the three labels.
     */
    protected static class CardItemHolder {
        TextView titleTextView;
        TextView rewardTextView;
        ProgressBar progressBar;
        TextView progressLeftTextView;
        TextView progressCenterTextView;
        TextView progressRightTextView;
        GridLayout progressView;
    }
}
