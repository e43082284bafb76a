/*
 * Drives a decode loop that passes frames between the main thread and a background decode thread.
 * The constructor builds the zxing hints, starts the decode thread and the preview, and asks the
 * camera for one frame. Each frame is decoded on the decode thread, and the outcome is posted back
 * to this main-thread handler. On success the handler gives the result to the fragment and stops.
 * On failure it asks for the next frame. The running flag, cleared on success or by
 * quitSynchronously, makes any later DECODE_SUCCEEDED or DECODE_FAILED messages do nothing.
 */
package adapted.com.google.zxing.client.android;

import adapted.com.google.zxing.client.android.camera.CameraManager;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import ch.talvotro.app.fragment.CardFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * Runs a scan for CardFragment: starts the preview and decodes preview frames with zxing on a
 * thread of its own, frame after frame, until one decodes; the result goes to the fragment's
 * handleDecode on the main thread.
 */
public final class CaptureActivityHandler extends Handler {
    /**
     * Message codes: DECODE goes to decodeHandler on the decode thread, while the other two come
     * back to this handler on the main thread.
     */
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;

    private final CardFragment fragment;
    private final CameraManager cameraManager;
    /**
     * The reader is used only on the decode thread, one frame at a time, so the hints set once in
     * the constructor hold for every frame.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread decodeThread = new HandlerThread("decode");
    private final Handler decodeHandler;
    /**
     * Starts true so that the first DECODE_FAILED already leads to a new frame request.
     */
    private boolean running = true;

    /**
     * decodeFormats null decodes any format.
     */
    public CaptureActivityHandler(CardFragment fragment, Collection<BarcodeFormat> decodeFormats,
            Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager) {
        // Bound to the main looper so that handleMessage, and with it fragment.handleDecode, run
        // on the UI thread.
        super(Looper.getMainLooper());
        this.fragment = fragment;
        this.cameraManager = cameraManager;

        // The base hints are copied into a new map, so the caller's map is never changed by the
        // puts below.
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        // An empty collection is treated like null: no POSSIBLE_FORMATS hint is set, so zxing
        // tries every format it knows.
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);

        // Started before getLooper is called, because a HandlerThread that has not been started
        // has no looper to give.
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == DECODE) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };
        // The preview must run first, because requestPreviewFrame does nothing unless the camera
        // is previewing.
        cameraManager.startPreview();
        cameraManager.requestPreviewFrame(decodeHandler, DECODE);
    }

    private void decode(byte[] data, int width, int height) {
        Result result = null;
        try {
            // The frame is converted to a luminance source, limited to the area that CameraManager
            // computes, and then binarized for zxing.
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    cameraManager.buildLuminanceSource(data, width, height))));
        } catch (ReaderException notFound) {
        } finally {
            // Runs after every attempt, whether it succeeds or throws, so no state from one frame
            // is carried into the next.
            reader.reset();
        }
        if (result != null) {
            // Both outcomes are posted to this handler, so they are handled on the main thread and
            // not on the decode thread.
            obtainMessage(DECODE_SUCCEEDED, result).sendToTarget();
        } else {
            sendEmptyMessage(DECODE_FAILED);
        }
    }

    @Override
    public void handleMessage(Message message) {
        // Drops any messages that arrive after a success or after quitSynchronously, so the
        // fragment sees at most one result.
        if (!running) {
            return;
        }
        if (message.what == DECODE_SUCCEEDED) {
            // Cleared before calling the fragment, so a result that is still queued cannot be
            // delivered a second time.
            running = false;
            fragment.handleDecode((Result) message.obj, null, 1f);
        } else if (message.what == DECODE_FAILED) {
            // Asking for another one-shot frame keeps the loop going until a frame decodes or the
            // preview stops.
            cameraManager.requestPreviewFrame(decodeHandler, DECODE);
        }
    }

    /**
     * Stops the preview and the decode thread, and waits for the thread to end.
     */
    public void quitSynchronously() {
        running = false;
        cameraManager.stopPreview();
        decodeThread.quit();
        try {
            // Waits at most 500 ms for the decode thread to end. An interrupt only cuts the wait
            // short.
            decodeThread.join(500L);
        } catch (InterruptedException ignored) {
        }
        // Removes results that are already queued, so nothing from the decode thread is handled
        // after this returns.
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }
}
