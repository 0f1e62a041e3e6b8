package com.drarozo.authenticator.qrcode.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 管理扫码用的相机：打开、预览、按需取一帧预览数据，以及取景框的位置
 */
@SuppressWarnings("deprecation")
public final class CameraManager {
    /**
     * Only one instance exists, holding the application context so that no activity is kept alive
     * by it.
     */
    private static CameraManager cameraManager;
    private final Context context;
    private Camera camera;
    private boolean previewing;

    private CameraManager(Context context) {
        this.context = context;
    }

    /**
     * Only the first call creates the instance, and later contexts are ignored. get() returns null
     * until this has run.
     */
    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context.getApplicationContext());
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    /**
     * The camera opens only once. Later calls keep the first camera and surface holder.
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            // Camera.open() returns null when there is no back-facing camera, which is reported as
            // IOException.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no camera");
            }
            camera.setPreviewDisplay(holder);
        }
    }

    public void closeDriver() {
        if (camera != null) {
            // The preview is stopped before release so that the previewing flag is reset for the
            // next open.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // Clearing the one-shot callback keeps a pending frame request from firing after the
            // preview stops.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * The next preview frame reaches the handler as message what, with its width and height in
     * arg1 and arg2 and the YUV bytes in obj.
     */
    public void requestPreviewFrame(final Handler handler, final int what) {
        // Does nothing when the camera is closed or not previewing, and then no message ever
        // arrives.
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
                }
            });
        }
    }

    /**
     * A centred square three quarters as wide as the shorter side of the screen.
     */
    public Rect getFramingRect() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // For example, 1080x1920 gives side 810, left 135, top 555.
        int side = Math.min(dm.widthPixels, dm.heightPixels) * 3 / 4;
        int left = (dm.widthPixels - side) / 2;
        int top = (dm.heightPixels - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }
}
