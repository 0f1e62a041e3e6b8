/*
 * Preview-and-confirm screen for a photo compressed before this activity starts: the
 * "mBitmap_property" extra gives its size in KB and its path, and onCreate shows the image and
 * that size. Pressing confirm refuses sizes of 0 or over 200 KB by shaking the note. Otherwise it
 * shows a RotateLoadingFragment, starts a 10 second Timer, reads the file and sends it with
 * command 4110. Replies reach onMessage and go through the Handler, which finishes on success or
 * shows a PromptDialog on error or timeout. Cancel and onStop both finish with RESULT_CANCELED.
 */
package com.drarozo.authenticator.project;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.drarozo.authenticator.GenerateToken;
import com.drarozo.authenticator.R;
import com.drarozo.authenticator.fragment.RotateLoadingFragment;
import com.drarozo.authenticator.push.ConnectionCallback;
import com.drarozo.authenticator.utils.TokenUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The two buttons in user_auth_liaoacc_photo_bak route their clicks to onClick.
 */
@SuppressWarnings("deprecation")
public class User_Auth_liaoAcc_Opt_bak extends FragmentActivity implements ConnectionCallback, View.OnClickListener{

    private Button confirmButton = null;
    private Button cancelButton = null;
    private ImageView previewImage = null;
    private TextView previewSize = null;
    private TextView note = null;
    /**
     * Full-size decode of the preview file; stays null when the path does not decode.
     */
    private Bitmap img = null;
    private PromptDialog dialog;
    private LayoutInflater inflater;
    /**
     * Loading dialog from the latest showLoading; dismissed on timeout and in finishWithResult.
     */
    private RotateLoadingFragment rotateloading;
    private FragmentTransaction transaction;
    private String g_str_currentToken;
    private String path="";
    /**
     * Element 0 is the size in KB as text and element 1 the file path; the array is null when the
     * extra is absent.
     */
    private String[] prop = null;
    /**
     * Size in KB from prop[0]; confirm refuses 0 and anything above 200.
     */
    private int len = 0;
    private int responded = 0;
    private Timer timeoutTimer = null;

    final Handler handler = new Handler(){
        public void handleMessage(android.os.Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
                // request succeeded
                case 100:
                    responded = 1;
                    finishWithResult(RESULT_OK);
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

                    dialog.buildView(R.layout.prompt_normal, null, msg.obj.toString());
                    dialog.show();
                    break;
                // no response before the timeout
                case 1000:
                    // rotateloading is set here, because onClick always runs showLoading before
                    // startTimeout; responded stays 0.
                    rotateloading.dismiss();
                    // No listener is set for this prompt, unlike the error case.
                    dialog.setListener(null);
                    dialog.buildView(R.layout.prompt_normal, null,"服务器请求超时,请重试!");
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
    public void onTimeout(int commandId, int attempt, String[] values) {
    }

    /**
     * Cancel finishes at once; confirm checks the size first, then uploads.
     */
    public void onClick(View v){
        switch (v.getId()) {
            case R.id.user_auth_photo_cancel:
                finishWithResult(RESULT_CANCELED);
                break;
            case R.id.user_auth_photo_ok:

                // The size comes from the extra, not from the file, so it is checked before
                // anything is shown.
                if( 0 == len || len > 200 ){
                    Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
                    note.startAnimation (shakeAnimation);
                    break;
                }

                // Loading and the timer start before the path is checked; with an empty path or a
                // missing file nothing is sent, and the timer posts 1000 after 10 seconds.
                showLoading();
                startTimeout();

                if (path != null && !path.equals("")) {
                    File f = new File(path);

                    if (f.exists()) {
                        FileInputStream fis = null;
                        ByteArrayOutputStream bos = null;
                        byte[] data = null;
                        try {
                            fis = new FileInputStream(f);
                            bos = new ByteArrayOutputStream(1024);
                            byte[] buf = new byte[1024];
                            // This local len shadows the KB field, so the read loop leaves the
                            // field unchanged.
                            int len = 0;

                            while (-1 != (len = fis.read(buf))) {
                                bos.write(buf, 0, len);
                            }

                            data = bos.toByteArray();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        } finally {
                            try {
                                if (fis != null) fis.close();
                                if (bos != null) bos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        try {
                            // The last ITEM is empty; any exception from building or sending the
                            // request is only printed, and the timer then reports a timeout.
                            GenerateToken.request(User_Auth_liaoAcc_Opt_bak.this,
                                    "<CMD><ID>4110</ID><ITEM>" + new String(TokenUtils.encryptLong(g_str_currentToken)) + "</ITEM><ITEM>10</ITEM><ITEM>jpg</ITEM><ITEM></ITEM></CMD>", data, 4110, 0, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            break;
          }
    }

    /**
     * Same 10,000 ms timeout as the compressing variant: it posts 1000 unless responded is 1 or
     * the activity is finishing.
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
                        if( !isFinishing() && 0 == responded ) {
                            handler.sendEmptyMessage(1000);
                        }
                    }
                },
                10000L
        );
    }

    private void cancelTimeout() {
        if (null != timeoutTimer) {
            timeoutTimer.purge();
            timeoutTimer.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_auth_liaoacc_photo_bak);
        inflater = LayoutInflater.from(this);

        previewImage = findViewById(R.id.user_auth_photo_preview);
        previewSize = findViewById(R.id.user_auth_previewsize);
        note = findViewById(R.id.user_auth_photo_note);
        
        readIntentExtras();
        
        dialog = new PromptDialog(this, inflater, R.style.dialogC);
        
        if( null != prop) {
            // A null size counts as 0, which makes confirm refuse the photo.
            len = (null != prop[0] ? Integer.valueOf(prop[0]) : 0);
            previewSize.setText(len + "KB");
            path = prop[1];
            img = BitmapFactory.decodeFile(prop[1]);
        }


        if(img != null)
        {
            previewImage.setImageBitmap(img);
        }
        
        confirmButton = findViewById(R.id.user_auth_photo_ok);
        cancelButton = findViewById(R.id.user_auth_photo_cancel);
        confirmButton.setOnClickListener(this);  
        cancelButton.setOnClickListener(this);
    }
    
    private void readIntentExtras() {
        Intent intent = getIntent();
        g_str_currentToken = intent.getStringExtra("g_str_currentToken");
        String username = intent.getStringExtra("username");
        prop = intent.getStringArrayExtra("mBitmap_property");
    }
    
    private void finishWithResult(int iReturnCode)
    {
        cancelTimeout();
        setResult(iReturnCode);
        // rotateloading is null when confirm never got past the size check.
        if (null != rotateloading) {
            rotateloading.dismiss();
        }
        super.finish();
    }

    /**
     * Counts calls to showLoading; each new fragment gets the current count.
     */
    private int loadCount = 0;
    private void showLoading(){
        loadCount++;
        transaction = getSupportFragmentManager().beginTransaction();
        // An earlier loading fragment with the same tag is removed in the same transaction, so
        // only one shows.
        Fragment fragDialog = getSupportFragmentManager().findFragmentByTag("loadingdialog");
        if (null != fragDialog) {
            transaction.remove(fragDialog);
        }
        rotateloading = RotateLoadingFragment.newInstance(loadCount);
        // show adds the fragment under the tag and commits the transaction.
        rotateloading.show(transaction, "loadingdialog");
    }

    /**
     * Leaving the screen finishes with RESULT_CANCELED and dismisses any loading dialog.
     */
    protected void onStop() {

        super.onStop();
        finishWithResult(RESULT_CANCELED);
    }
}
