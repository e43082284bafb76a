/*
 * Tests CardFragment from the outside. Cards are saved in the "ch.talvotro.app" preferences under
 * member_cards, and scan payloads are either passed straight to onPayloadDetected or encrypted and
 * drawn as a QR code into a shadow camera frame. Each test then checks the dialogs shown, the
 * cards and scan items stored, the bons created and the push tags. Helpers build the fragment
 * through TalvotroActivity and read the camera and the dialogs through Robolectric shadows.
 */
package ch.talvotro.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.talvotro.app.R;
import ch.talvotro.app.TestSupport;
import ch.talvotro.app.activity.TalvotroActivity;
import ch.talvotro.app.helper.DataHelper;
import ch.talvotro.app.util.CryptLib;

import com.garrelia.wgpush.PushManager;
import com.garrelia.wgpush.RegistrationService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CardFragmentTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Singletons are reset before the application is read, so DataHelper and the push manager
        // start empty for each test.
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void savedCardsShowStoreRewardAndProgress() throws Exception {
        // Two cards for store 82, one counting amounts and one counting value, plus a card for
        // store 99. The view is then checked against these.
        saveCards("[{\"cid\":\"82-amount\",\"uid\":\"82\",\"type\":\"amount\",\"points\":3,\"store\":\"Talvotro Bern\"},"
                + "{\"cid\":\"82-value\",\"uid\":\"82\",\"type\":\"value\",\"points\":250,\"store\":\"Talvotro Bern\"},"
                + "{\"cid\":\"99-amount\",\"uid\":\"99\",\"type\":\"amount\",\"points\":1,\"store\":\"Alte Filiale\"}]");
        CardFragment fragment = cardFragment();
        ListView list = fragment.cardListView;
        ((android.widget.BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();

        View amount = list.getChildAt(0);
        assertEquals("Talvotro Bern", text(amount, R.id.titleTextView));
        assertEquals("Gratis Kaffee", text(amount, R.id.rewardTextView));
        GridLayout grid = amount.findViewById(R.id.progressView);
        assertEquals(10, grid.getChildCount());
        // With 3 points, cells 0 to 2 of the 10-cell grid are active and cell 3 is the first
        // inactive one.
        assertEquals(R.drawable.amount_bg_active, cellDrawable(grid, 2));
        assertEquals(R.drawable.amount_bg_inactive, cellDrawable(grid, 3));

        View value = list.getChildAt(1);
        assertEquals("CHF 20 Rabatt", text(value, R.id.rewardTextView));
        // A value card with 250 points shows 50 percent progress, with labels 0, 250 and 500,
        // which makes 250 the midpoint of a range that ends at 500.
        assertEquals(50, ((ProgressBar) value.findViewById(R.id.progressView)).getProgress());
        assertEquals("0 250 500", text(value, R.id.progressLeftTextView) + " "
                + text(value, R.id.progressCenterTextView) + " " + text(value, R.id.progressRightTextView));
        // The third row is built directly through the adapter, not read from the list's laid-out
        // children.
        assertEquals("Alte Filiale", text(list.getAdapter().getView(2, null, list), R.id.titleTextView));

        // The first log line under this tag is expected to record a screen view for the card
        // screen.
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").get(0).msg.contains("screen=Kundenkarte"));
    }

    @Test
    public void downloadedCouponConfigIsSavedAndReadAgain() throws Exception {
        // Serves stubs/content on the port of the coupon configuration URL, so the fragment's
        // download reaches the local server.
        HttpServer server = TestSupport.serveContent(R.string.couponconfig_url);
        try {
            cardFragment();
            // The download finishes on Volley's threads and is handled on the main looper, so the
            // test waits until the config file has been written.
            TestSupport.idleUntil(() -> app.getFileStreamPath("local_coupon_config.array").exists());
        } finally {
            server.stop(0);
        }
        // Drops the in-memory singletons, so the store title below can only come from the file
        // saved by the first fragment.
        TestSupport.resetSingletons();
        CardFragment fragment = cardFragment();
        fragment.onPayloadDetected(payload("45", "amount", 1, 0, "u-45"));
        assertEquals("Talvotro Zürich", title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void scannedQrFrameBecomesASavedCard() throws Exception {
        // The shadow camera list starts empty, so one back-facing camera is added for openDriver
        // to find at index 0.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        CardFragment fragment = cardFragment();

        fragment.scanButton.performClick();
        assertEquals(View.VISIBLE, fragment.cameraPreviewSurfaceView.getVisibility());
        Camera camera = camera(fragment);
        assertTrue(shadowOf(camera).isPreviewing());

        JSONObject payload = payload("82", "amount", 2, 0, "scan-1");
        // The frame goes to the one-shot preview callback and from there to the decode thread. The
        // result comes back on the main looper, which is why the test waits for the saved cards.
        shadowOf(camera).invokePreviewCallback(qrFrame(camera, encrypt(payload.toString())));
        TestSupport.idleUntil(() -> app.getSharedPreferences("ch.talvotro.app", 0).contains("member_cards"));

        JSONObject card = new JSONArray(app.getSharedPreferences("ch.talvotro.app", 0)
                .getString("member_cards", "")).getJSONObject(0);
        assertEquals("82-amount", card.getString("cid"));
        assertEquals(2, card.getInt("points"));
        assertTrue(DataHelper.getInstance(app).hasScanWithIdentifier("scan-1"));
        // A successful scan is expected to tag this device with the store of the scanned card.
        assertEquals("[\"talvotro-filiale-82\"]", PushManager.getInstance(app).getTags().toString());
        // After a decode the camera is expected to be released and the preview hidden again.
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(View.INVISIBLE, fragment.cameraPreviewSurfaceView.getVisibility());
    }

    @Test
    public void secondTapStopsTheScanAndACameraThatCannotOpenIsReported() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        // A CameraInfo left at its defaults reports facing 0, which is CAMERA_FACING_BACK, so the
        // camera still opens.
        ShadowCamera.addCameraInfo(0, back);
        CardFragment fragment = cardFragment();
        fragment.scanButton.performClick();
        Camera camera = camera(fragment);
        // A second tap during a scan is expected to release the camera and bring back the card
        // list.
        fragment.scanButton.performClick();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(View.VISIBLE, fragment.cardListView.getVisibility());

        // With no cameras at all, openDriver throws, and the fragment is expected to report that
        // in a dialog.
        ShadowCamera.clearCameraInfo();
        fragment.scanButton.performClick();
        assertEquals(app.getString(R.string.msg_camera_framework_bug),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void unknownStoreOutdatedOrUndecryptableCodesAndMissingUuidAreNotStored() throws Exception {
        CardFragment fragment = cardFragment();
        // Store 99 is expected to have no configuration, while store 82, used below, does.
        fragment.onPayloadDetected(payload("99", "amount", 1, 0, "a"));
        assertEquals(app.getString(R.string.scan_result_error_noconfig_title), title(ShadowAlertDialog.getLatestAlertDialog()));
        // A code created 31 minutes ago is expected to be rejected as expired.
        fragment.onPayloadDetected(payload("82", "amount", 1, -31 * 60, "b"));
        assertEquals(app.getString(R.string.scan_result_error_expired_title), title(ShadowAlertDialog.getLatestAlertDialog()));
        // Clears the last dialog, so the next assertion can only pass on a dialog from the next
        // call.
        ShadowAlertDialog.reset();
        // A creation time 120 seconds in the future is also expected to be treated as expired.
        fragment.onPayloadDetected(payload("82", "amount", 1, 120, "c"));
        assertEquals(app.getString(R.string.scan_result_error_expired_title), title(ShadowAlertDialog.getLatestAlertDialog()));
        ShadowAlertDialog.reset();
        fragment.onPayloadDetected(payload("82", "amount", 1, 0, ""));
        // Text in the v1:::iv:::data shape whose data was not made by encrypt. Together with the
        // empty uuid above, it is expected to store nothing and show no dialog.
        fragment.handleDecode(new Result("v1:::0123456789abcdef:::bm90IGEgYm9u", null, null, BarcodeFormat.QR_CODE), null, 1f);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(DataHelper.getInstance(app).getScanItems());
        assertFalse(app.getSharedPreferences("ch.talvotro.app", 0).contains("member_cards"));
    }

    @Test
    public void cardGrowsScanByScanAndTheSameCodeCountsOnce() throws Exception {
        CardFragment fragment = cardFragment();
        fragment.onPayloadDetected(payload("82", "amount", 2, 0, "s1"));
        assertEquals("Talvotro Bern", title(ShadowAlertDialog.getLatestAlertDialog()));
        // Storing a card is expected to start RegistrationService with the update action, which
        // carries the new tag to the push server.
        assertEquals(RegistrationService.ACTION_UPDATE_REGISTRATION,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        // 2 + 3 points from two different scans add up on the same card, to 5 points, with both
        // uuids kept.
        fragment.onPayloadDetected(payload("82", "amount", 3, 0, "s2"));
        JSONObject card = savedCards().getJSONObject(0);
        assertEquals(5, card.getInt("points"));
        assertEquals("[\"s1\",\"s2\"]", card.getJSONArray("scans").toString());

        // Sending uuid s2 a second time is expected to be refused, leaving two scan items and 5
        // points.
        fragment.onPayloadDetected(payload("82", "amount", 3, 0, "s2"));
        assertEquals(app.getString(R.string.scan_result_error_alreadyscanned_title), title(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(2, DataHelper.getInstance(app).getScanItems().length());
        assertEquals(5, savedCards().getJSONObject(0).getInt("points"));
    }

    @Test
    public void reachingTheMinimumMakesBonsAndKeepsTheRest() throws Exception {
        CardFragment fragment = cardFragment();
        fragment.onPayloadDetected(payload("82", "amount", 4, 0, "r1"));
        // 4 + 21 = 25 points are expected to become two bons, leaving 5 points and only the uuid
        // of the scan that produced the bons.
        fragment.onPayloadDetected(payload("82", "amount", 21, 0, "r2"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.bons_erhalten_title_multiple), title(dialog));
        assertEquals("Sie haben 2 Bons erhalten.", shadowOf(dialog).getMessage().toString());
        JSONArray bons = DataHelper.getInstance(app).getLocalBons();
        assertEquals(2, bons.length());
        assertEquals("Gratis Kaffee", bons.getJSONObject(0).getString("title1"));
        assertEquals("localbon", bons.getJSONObject(1).getString("type"));
        JSONObject card = savedCards().getJSONObject(0);
        assertEquals(5, card.getInt("points"));
        assertEquals("[\"r2\"]", card.getJSONArray("scans").toString());

        // Store 17's first 5 points are expected to yield one bon at once. No card is saved for
        // store 17, so one card remains.
        fragment.onPayloadDetected(payload("17", "amount", 5, 0, "r3"));
        assertEquals(app.getString(R.string.bons_erhalten_title_single), title(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(3, DataHelper.getInstance(app).getLocalBons().length());
        assertEquals(1, savedCards().length());
    }

    private CardFragment cardFragment() {
        TalvotroActivity activity = Robolectric.setupActivity(TalvotroActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // setupActivity runs the activity's onCreate, which commits a CardFragment. The looper is
        // run so that the commit has been applied before lookup.
        return (CardFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void saveCards(String cards) {
        // commit writes synchronously, so the cards are in place before the fragment reads them.
        app.getSharedPreferences("ch.talvotro.app", 0).edit().putString("member_cards", cards).commit();
    }

    private JSONArray savedCards() throws Exception {
        return new JSONArray(app.getSharedPreferences("ch.talvotro.app", 0).getString("member_cards", ""));
    }

    /**
     * cr is seconds since the epoch plus ageOffset, so a negative offset dates the code in the
     * past. Points are stored as a double.
     */
    private static JSONObject payload(String uid, String type, double points, long ageOffset, String uuid) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("uid", uid);
        payload.put("type", type);
        payload.put("points", points);
        payload.put("store", "Talvotro");
        payload.put("cr", System.currentTimeMillis() / 1000L + ageOffset);
        payload.put("uuid", uuid);
        return payload;
    }

    /**
     * Mirrors CryptLib.decrypt. The key is the first 32 hex characters of the SHA-256 of the
     * pwd_v1 string, used as 32 UTF-8 bytes, so AES-256. The IV is 16 ASCII characters. The result
     * is "v1:::" + iv + ":::" + base64 ciphertext.
     */
    private String encrypt(String json) throws Exception {
        String iv = "0123456789abcdef";
        String key = CryptLib.SHA256(app.getString(R.string.pwd_v1), 32);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv.getBytes("UTF-8")));
        return "v1:::" + iv + ":::" + Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes("UTF-8")));
    }

    /** An NV21 preview frame of the camera's size with the QR code of text in its middle. */
    private static byte[] qrFrame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR side is half the shorter edge: for a 640x480 preview it is 240, and the frame has
        // 640*480*3/2 = 460800 bytes.
        int side = Math.min(size.width, size.height) / 2;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // NV21 stores the luma plane first, followed by interleaved chroma for half as many bytes.
        // 255 luma is white and 128 chroma is neutral, so the background is plain white.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        // The code is centred, like the area that buildLuminanceSource crops, so it stays inside
        // any centred framing rect.
        int left = (size.width - qr.getWidth()) / 2;
        int top = (size.height - qr.getHeight()) / 2;
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    // Dark modules are written to the luma plane only, which is all that the
                    // luminance source reads.
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    private static Camera camera(CardFragment fragment) throws Exception {
        // Reads CameraManager's private camera field. Asserting that it is not null makes a failed
        // open show up here.
        Field field = fragment.getCameraManager().getClass().getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(fragment.getCameraManager());
        assertNotNull(camera);
        return camera;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int cellDrawable(GridLayout grid, int index) {
        return shadowOf(((ImageView) grid.getChildAt(index)).getDrawable()).getCreatedFromResId();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }
}
