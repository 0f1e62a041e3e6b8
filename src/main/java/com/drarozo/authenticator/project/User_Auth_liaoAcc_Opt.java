/*
 * Takes the photo named by the "tempStampJPG" extra from StoragePaths.authDir and decodes it
 * downsampled toward 480x800. It turns the image upright from its EXIF tag and re-encodes it as
 * JPEG into a "compress_" copy, lowering quality until the copy is at most 200 KB. onStart then
 * reads that copy into memory, starts a 10 second Timer and sends the bytes with command 4110
 * through GenerateToken.request. The reply reaches onMessage, which forwards it to the Handler;
 * the Handler finishes on success, or shows a PromptDialog on failure or when the Timer fires
 * first. onCreate must run first, since onStart relies on the extras, deviceInfo and dialog it
 * sets up.
 */
package com.drarozo.authenticator.project;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.drarozo.authenticator.GenerateToken;
import com.drarozo.authenticator.R;
import com.drarozo.authenticator.account.DataManager;
import com.drarozo.authenticator.account.SessionManager;
import com.drarozo.authenticator.data.DeviceInfo;
import com.drarozo.authenticator.push.ConnectionCallback;
import com.drarozo.authenticator.token.TokenDisplay;
import com.drarozo.authenticator.utils.TokenUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows only the loading layout; the user acts only through PromptDialog, and each listener here
 * ends the activity with result 0 on cancel.
 */
@SuppressWarnings("deprecation")
public class User_Auth_liaoAcc_Opt extends FragmentActivity implements ConnectionCallback{
    private PromptDialog dialog;
    private LayoutInflater inflater;

    /**
     * Token from the "g_str_currentToken" extra; it is sent, encrypted by TokenUtils.encryptLong,
     * as the first ITEM of command 4110.
     */
    private String g_str_currentToken;
    /**
     * Path returned by compressImage; onStart checks that the file exists before using it.
     */
    private String compressedPath = "";
    private String photoName = "";
    /**
     * Compressed size in whole KB; integer division makes any file under 1024 bytes count as 0,
     * which is refused.
     */
    private long fileSizeKb= 0;
    /**
     * 0 while a reply is awaited, 1 once the Handler has seen 100 or 500; the timeout task posts
     * 1000 only while it is 0.
     */
    private int responded = 0;
    private Timer timeoutTimer = null;
    private DeviceInfo deviceInfo;

    /**
     * Picks BitmapFactory's inSampleSize from the bounds-only decode. Example: a photo 3000 wide
     * and 4000 high, with 480x800 requested, gives heightRatio round(5.0)=5 and widthRatio
     * round(6.25)=6, so 5. A photo within both limits keeps 1. When only one side is too large,
     * the other ratio can round to 0 (width 100 gives round(0.21)=0), which BitmapFactory treats
     * as 1.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int sampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            // The smaller ratio keeps both sides at roughly the requested size or above, instead
            // of shrinking the longer side to fit.
            sampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return sampleSize;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.loading);
        inflater = LayoutInflater.from(this);
        // Extras are read here so that onStart, which runs after onCreate, finds photoName and the
        // token set.
        readIntentExtras();
        deviceInfo = SessionManager.getInstance().getDeviceInfo();
        dialog = new PromptDialog(this, inflater, R.style.dialogC);
    }

    /**
     * Decodes imagPath at reduced size, rotates it upright and JPEG-encodes it into memory, then
     * writes it to authDir/outPutFileName. Quality starts at the given value and drops by 10 while
     * the data is over 200 KB. The test uses whole KB, so 206,000 bytes (201 KB) lowers quality
     * again while 205,000 bytes (200 KB) stops. Starting at 80 allows at most eight further tries,
     * down to 0.
     */
    public static String compressImage(String imagPath, String outPutFileName, int quality) {
        ByteArrayOutputStream bos;
        Bitmap resizeBmp = decodeSampledBitmap(imagPath);
        // BitmapFactory does not apply the EXIF orientation, so the tag is read from the source
        // file and applied by hand.
        int orientation = readOrientation(imagPath);

        if(0 !=orientation){
            resizeBmp = rotateBitmap(resizeBmp, orientation);
        }

        // Only the directory is named here; it is not created, so a missing directory makes the
        // write below fail and leaves no file at the returned path.
        File newFile = new File(StoragePaths.authDir);

        bos = new ByteArrayOutputStream();
        // A photo that does not decode gives an empty file, which the caller refuses.
        if (resizeBmp != null) resizeBmp.compress(Bitmap.CompressFormat.JPEG, quality, bos);//把压缩后的数据存放到baos中
        // With a null bitmap nothing was written, so len is 0 and the loop below never touches
        // resizeBmp.
        long len = bos.toByteArray().length;
        // Quality stops at 0; an image still above 200 KB then is refused by the caller.
        while ( (len / 1024) > 200 && quality > 0) { // 判断如果图片大于200kb,更换质量压缩
            // 清空baos
            bos.reset();
            quality -= 10;// 每次都减少10
            resizeBmp.compress(Bitmap.CompressFormat.JPEG, quality, bos);
            len = bos.toByteArray().length;
        }

        File file = new File(newFile, outPutFileName);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            byte[] bit = bos.toByteArray();
            fos.write(bit);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The path is returned even when opening or writing failed, so callers must check that the
        // file exists.
        return file.getPath();
    }

    /**
     * Converts the EXIF orientation tag into degrees for rotateBitmap. A missing tag reads as
     * ORIENTATION_NORMAL. Flipped or transposed values and an unreadable file all give 0, which
     * compressImage takes as no rotation.
     */
    public static int readOrientation(String pathName) {
        int orientation = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(pathName);
            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
                default:
                    orientation = 0;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return orientation;
    }

    /**
     * Returns a rotated copy, or source itself when it is null. For 90 or 270 degrees width and
     * height swap, so a 480x640 bitmap comes back 640x480; the filter flag smooths the resampled
     * pixels.
     */
    public static Bitmap rotateBitmap(Bitmap source, int degree) {
        Bitmap destBitmap = source;
        if (source != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            destBitmap = Bitmap.createBitmap(source, 0, 0,
                    source.getWidth(),
                    source.getHeight(), matrix, true);
        }
        return destBitmap;
    }

    public static Bitmap decodeSampledBitmap(String imagePath) {
        int reqWidth = 480;
        int reqHeight = 800;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass decodes only the bounds into outWidth and outHeight and returns no
        // bitmap; the second pass decodes the pixels with the chosen sample size. A file that is
        // not an image leaves bounds that keep the sample size at 1, and the second pass returns
        // null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagePath, options);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if ("".equals(photoName)) {
            return;
        }
        File dir = new File(StoragePaths.authDir);
        File photoFile = null;
        photoFile = new File(dir, photoName);
        if(photoFile.exists()){
            //压缩图片文件得到画在控件上的bitmap数据
            String compressedName = "compress_" + photoName;
            // Compression starts at quality 80 and writes compress_ plus the photo name into the
            // same directory; the original file is left as it is.
            compressedPath = compressImage(photoFile.getPath(), compressedName, 80);
            File compressedFile = new File(compressedPath);
            // When compressImage could not write the file, nothing further happens and no timeout
            // is started.
            if (compressedFile.exists()) {
                // Size in KB of 1024 bytes, as compressImage measures it.
                fileSizeKb = compressedFile.length() / 1024;
                // Both limits use whole KB as compressImage does: 200 KB is accepted and 201 KB
                // refused, which happens when quality reached 0 without getting under the limit.
                if (fileSizeKb == 0 || fileSizeKb > 200) {
                    dialog.setListener(new PromptDialog.PromptListener() {
                        @Override
                        public void onConfirm() { }

                        @Override
                        public void onButtonsReady(Button cancelButton, Button okButton) { }

                        @Override
                        public void onCancel() {
                            finishWithResult(0);
                        }
                    });

                    dialog.buildView(R.layout.prompt_normal, null, "照片超过最大尺寸,请重新拍照!");
                    dialog.show();
                    return;
                }
                // The timer starts before the file is read and the request is sent, so the 10
                // seconds cover the whole upload.
                startTimeout();
                FileInputStream fis = null;
                ByteArrayOutputStream bos = null;
                byte[] data = null;
                try {
                    fis = new FileInputStream(compressedFile);
                    bos = new ByteArrayOutputStream(1024);
                    byte[] buf = new byte[1024];
                    int len = 0;

                    while ( -1 != (len = fis.read(buf)) ) {
                        bos.write(buf, 0, len);
                    }

                    // If reading fails, data stays null and the request below is still sent with
                    // it.
                    data = bos.toByteArray();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                } finally {
                    try {
                        // If the stream failed to open, fis and bos are still null here.
                        if (fis != null) fis.close();
                        if (bos != null) bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The result of getVersionInfo goes in as the fourth ITEM of the command.
                String deviceName = deviceInfo.getVersionInfo(User_Auth_liaoAcc_Opt.this);
                // Command 4110 carries the encrypted token, the fixed values 10 and jpg, the
                // device info and TokenDisplay.getToken() as ITEMs, with the JPEG bytes passed
                // separately; the activity given here implements ConnectionCallback.
                GenerateToken.request(User_Auth_liaoAcc_Opt.this,
                        "<CMD><ID>4110</ID><ITEM>"+ new String(TokenUtils.encryptLong(g_str_currentToken)) +"</ITEM><ITEM>10</ITEM><ITEM>jpg</ITEM><ITEM>"+ deviceName +"</ITEM><ITEM>" + TokenDisplay.getToken() +"</ITEM></CMD>", data, 4110, 0, null);
            }
        } else {
            // The photo file is missing, so the prompt shows the directory where it was looked
            // for; cancelling the dialog ends with result 0.
            dialog.setListener(new PromptDialog.PromptListener() {
                @Override
                public void onConfirm() { }

                @Override
                public void onButtonsReady(Button cancelButton, Button okButton) { }

                @Override
                public void onCancel() {
                    finishWithResult(0);
                }
            });

            dialog.buildView(R.layout.prompt_normal, null, "照片未在"+ StoragePaths.authDir +"/中找到....请重试!");
            dialog.show();
        }
    }

    /**
     * Created on the main thread, so onMessage and the timer task reach the UI through it,
     * whatever thread they run on.
     */
    final Handler handler = new Handler(){
        public void handleMessage(android.os.Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
                // request succeeded
                case 100:
                    // Set before finishing so that a timer task already running does not post
                    // 1000.
                    responded = 1;
                    finishWithResult(RESULT_OK);
                    // The auth state 30 (under review) is set after finish is called. finish only schedules
                    // teardown, so this still runs.
                    DataManager.getInstance().getSessionInfo().setState(30);
                    break;
                // request failed, message body in obj
                case 500:
                    responded = 1;
                    cancelTimeout();
                    dialog.setListener(new PromptDialog.PromptListener() {
                        @Override
                        public void onConfirm() { }

                        @Override
                        public void onButtonsReady(Button cancelButton, Button okButton) { }

                        @Override
                        public void onCancel() {
                            finishWithResult(0);
                        }
                    });

                    // msg.obj is the response body that onMessage attached.
                    dialog.buildView(R.layout.prompt_normal, null, msg.obj.toString());
                    dialog.show();
                    break;
                // no response before the timeout
                case 1000:
                    // responded stays 0 here, so a reply arriving after the timeout is still
                    // handled by case 100 or 500.
                    dialog.setListener(new PromptDialog.PromptListener() {

                        @Override
                        public void onConfirm() { }

                        @Override
                        public void onButtonsReady(Button cancelButton, Button okButton) { }

                        @Override
                        public void onCancel() {
                            finishWithResult(0);
                        }
                    });

                    dialog.buildView(R.layout.prompt_normal, null, "服务器请求超时,请重试!");
                    dialog.show();
                    break;
            }
        }
    };

    @Override
    public void onMessage(int iResultCode, String strMessage, String facadeReponseBody) {
        Message msg = null;
        if (0 == iResultCode) {
            msg = handler.obtainMessage(100);
        } else {
            msg = handler.obtainMessage(500);
            msg.obj = facadeReponseBody;
        }
        handler.sendMessage(msg);
    }

    @Override
    public void onTimeout(int commandId, int attempt, String[] values) { }

    @Override
    protected void onStop() {
        super.onStop();
        finishWithResult(RESULT_CANCELED);
    }

    /**
     * Takes the token and the photo file name, which onStart looks up inside StoragePaths.authDir.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        g_str_currentToken = intent.getStringExtra("g_str_currentToken");
        String username = intent.getStringExtra("username");
        photoName = intent.getStringExtra("tempStampJPG");
    }

    /**
     * Cancels the timer first, so no 1000 message is posted for an activity that is already
     * finishing, then sets the result and finishes.
     */
    private void finishWithResult(int iReturnCode)
    {
        cancelTimeout();
        setResult(iReturnCode);
        super.finish();
    }

    /**
     * Replaces any running timer with a new one that posts 1000 after 10,000 ms unless a reply has
     * set responded to 1.
     */
    private void startTimeout() {
        if (null != timeoutTimer){
            responded = 0;
            timeoutTimer.purge();
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        timeoutTimer = new Timer();
        timeoutTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        // isFinishing keeps the timeout prompt from showing after finishWithResult
                        // has run.
                        if( !isFinishing() && 0 == responded ) {
                            handler.sendEmptyMessage(1000);
                        }
                    }
                },
                10000L
        );
    }

    /**
     * Stops the timer but keeps the reference; startTimeout discards it on its next call.
     */
    private void cancelTimeout() {
        if (null != timeoutTimer) {
            timeoutTimer.purge();
            timeoutTimer.cancel();
        }
    }
}
