package com.drarozo.authenticator.project;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.drarozo.authenticator.ui.auth.UserAuthFragment;

import java.io.File;

/**
 * 实名认证：显示拍照引导，用相机拍照存入StoragePaths.authDir，返回令牌、用户名和照片文件名
 */
public class User_Auth_liaoAcc extends FragmentActivity implements UserAuthFragment.OnAuthClickListener {
    private String photoName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The starting intent must carry userid for the guide page.
        UserAuthFragment fragment = UserAuthFragment.newInstance(getIntent().getStringExtra("userid"), 0);
        fragment.setListener(this);
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
    }

    @Override
    public void onAuthClick() {
        // A millisecond timestamp names the photo, e.g. 1700000000000.jpg. The name is kept in a
        // field because the camera's result intent does not carry it.
        photoName = System.currentTimeMillis() + ".jpg";
        File photo = new File(StoragePaths.authDir, photoName);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write the full image into this file, and the write grant
        // lets the camera app use the content URI.
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(this, "com.drarozo.authenticator.fileprovider", photo));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancel or any other result leaves this screen open and sets no result.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Intent result = new Intent();
            result.putExtra("g_str_currentToken", getIntent().getStringExtra("g_str_currentToken"));
            result.putExtra("username", getIntent().getStringExtra("username"));
            result.putExtra("tempStampJPG", photoName);
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
