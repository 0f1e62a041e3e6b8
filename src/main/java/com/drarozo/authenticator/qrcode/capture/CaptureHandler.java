package com.drarozo.authenticator.qrcode.capture;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.drarozo.authenticator.project.CaptureActivity;
import com.drarozo.authenticator.qrcode.camera.CameraManager;
import com.drarozo.authenticator.scan.view.ViewfinderResultListener;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Vector;

/**
 * 启动预览，逐帧识别二维码，识别成功后交给CaptureActivity.handleDecode
 */
public final class CaptureHandler extends Handler {
    private static final int DECODE = 1;
    private final CaptureActivity activity;
    private final MultiFormatReader reader = new MultiFormatReader();
    private boolean running = true;

    /**
     * Null or empty formats mean QR codes only.
     */
    public CaptureHandler(CaptureActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        // Runs on the main looper, so each frame is decoded on the UI thread.
        super(Looper.getMainLooper());
        this.activity = activity;
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats == null || decodeFormats.isEmpty()
                ? EnumSet.of(BarcodeFormat.QR_CODE) : decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        // Points the reader finds are passed to the viewfinder view while decoding.
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ViewfinderResultListener(activity.getViewfinderView()));
        reader.setHints(hints);
        // The preview must be running before requestPreviewFrame, which does nothing otherwise.
        CameraManager.get().startPreview();
        activity.drawViewfinder();
        CameraManager.get().requestPreviewFrame(this, DECODE);
    }

    @Override
    public void handleMessage(Message message) {
        // Frames arriving after quit() or after a successful decode are dropped.
        if (!running || message.what != DECODE) {
            return;
        }
        int width = message.arg1;
        int height = message.arg2;
        Result result = null;
        try {
            // Offsets 0,0 and the full size mean the whole frame is scanned, not just the framing
            // rectangle. false means no horizontal flip.
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    (byte[]) message.obj, width, height, 0, 0, width, height, false))));
        } catch (ReaderException e) {
            // no code in this frame: try the next one
        } finally {
            // Reset runs after every frame, whether decoding succeeded or not.
            reader.reset();
        }
        if (result != null) {
            // Stopped before the hand-off so that a frame still queued is ignored.
            running = false;
            activity.handleDecode(result, null);
        } else {
            // Each failed frame asks for exactly one more, so at most one request is outstanding.
            CameraManager.get().requestPreviewFrame(this, DECODE);
        }
    }

    public void quit() {
        running = false;
        CameraManager.get().stopPreview();
        // Drops frames already queued.
        removeMessages(DECODE);
    }
}
