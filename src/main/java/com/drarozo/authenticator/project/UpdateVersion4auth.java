package com.drarozo.authenticator.project;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.drarozo.authenticator.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 下载新版本安装包到 StoragePaths.rootDir/liaoauth.apk，完成后交给系统安装程序
 */
public class UpdateVersion4auth extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);
        ((TextView) findViewById(R.id.loading_Description)).setText("正在下载新版本...");
        // ver_update carries the download address. A null or malformed address throws inside the
        // try and ends in the failure toast.
        final String url = getIntent().getStringExtra("ver_update");
        // The file name is fixed, so each download overwrites the previous one.
        final File apk = new File(StoragePaths.rootDir, "liaoauth.apk");
        // Network and file I/O run off the main thread. The outcome returns through runOnUiThread,
        // and the screen finishes on both paths.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // done is set only after the whole stream is copied, so an interrupted download
                // never reaches installApk.
                boolean done = false;
                try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(apk)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    done = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final boolean downloaded = done;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (downloaded) {
                            installApk(apk);
                        } else {
                            Toast.makeText(UpdateVersion4auth.this, "下载失败,请重试!", Toast.LENGTH_LONG).show();
                        }
                        finish();
                    }
                });
            }
        }).start();
    }

    private void installApk(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // getUriForFile throws IllegalArgumentException unless a provider with this authority is
        // configured to cover the file's directory.
        intent.setDataAndType(FileProvider.getUriForFile(this, "com.drarozo.authenticator.fileprovider", file),
                "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
