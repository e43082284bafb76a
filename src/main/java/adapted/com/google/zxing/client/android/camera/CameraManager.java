package adapted.com.google.zxing.client.android.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * Opens the back camera onto the preview surface, starts and stops its preview and hands single
 * preview frames to a handler. setManualFramingRect sets the part of the screen whose frame area
 * is decoded.
 */
public final class CameraManager {
    private final Context context;
    private Camera camera;
    private boolean previewing;
    private int requestedFramingRectWidth;
    private int requestedFramingRectHeight;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    /**
     * Opens the first back-facing camera, turns its preview to the display's rotation and shows it
     * on holder.
     */
    public synchronized void openDriver(SurfaceHolder holder, int displayRotation) throws IOException {
        if (camera == null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int cameraId = -1;
            for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                }
            }
            if (cameraId < 0) {
                throw new IOException("No back-facing camera");
            }
            Camera opened = Camera.open(cameraId);
            if (opened == null) {
                throw new IOException("Camera " + cameraId + " could not be opened");
            }
            camera = opened;
            camera.setDisplayOrientation((info.orientation - displayRotation * 90 + 360) % 360);
        }
        camera.setPreviewDisplay(holder);
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Sends the next preview frame to handler as message what: the frame's NV21 bytes in obj, its
     * width and height in arg1 and arg2.
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera frameCamera) {
                    Camera.Size size = frameCamera.getParameters().getPreviewSize();
                    handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
                }
            });
        }
    }

    /**
     * The screen area, in pixels, whose part of the frame is decoded; 0 decodes the whole frame.
     */
    public synchronized void setManualFramingRect(int width, int height) {
        requestedFramingRectWidth = width;
        requestedFramingRectHeight = height;
    }

    /**
     * The framing rect scaled from screen to frame size and centred in the frame, as a luminance
     * source for zxing.
     */
    public synchronized PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        int rectWidth = width;
        int rectHeight = height;
        if (requestedFramingRectWidth > 0 && requestedFramingRectHeight > 0) {
            rectWidth = Math.min(width, requestedFramingRectWidth * width / screen.widthPixels);
            rectHeight = Math.min(height, requestedFramingRectHeight * height / screen.heightPixels);
        }
        return new PlanarYUVLuminanceSource(data, width, height, (width - rectWidth) / 2,
                (height - rectHeight) / 2, rectWidth, rectHeight, false);
    }
}
