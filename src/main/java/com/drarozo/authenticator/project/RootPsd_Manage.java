package com.drarozo.authenticator.project;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.drarozo.authenticator.R;
import com.drarozo.authenticator.account.ConfigManager;
import com.drarozo.authenticator.account.SessionManager;
import com.drarozo.authenticator.utils.HashUtils;
import com.drarozo.authenticator.utils.PreferencesHelper;

import java.util.HashMap;

/**
 * 设置启动密码：保存 HashUtils.hash(imei + 密码)，下次启动时由PsdValidateFragment校验
 */
public class RootPsd_Manage extends BaseActivity implements View.OnClickListener {
    private EditText psdInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rootpsd_manage_validate);
        psdInput = findViewById(R.id.old_psdM_validate);
        findViewById(R.id.help_psdM_validate).setOnClickListener(this);
        findViewById(R.id.ok_psdM_validate).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.help_psdM_validate) {
            startActivity(new Intent(this, Help_View.class));
            return;
        }
        String psd = psdInput.getText().toString();
        // Only the empty string is refused. Whitespace-only input is hashed as typed.
        if (psd.isEmpty()) {
            Toast.makeText(this, "启动密码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // The IMEI goes first and the password second. A check at startup must concatenate in the
        // same order, or no password will ever match.
        String hash = HashUtils.hash(SessionManager.getInstance().getDeviceInfo().getImei() + psd);
        // The in-memory settings get the same hash, so the running session sees the new password
        // without reading preferences again.
        ConfigManager.getInstance().getSettings().setLabel(hash);
        HashMap<String, Object> settings = new HashMap<String, Object>();
        settings.put("rootpassword", hash);
        // Both keys go in one saveMap call.
        settings.put("isRead", true);
        PreferencesHelper.saveMap(this, settings);
        Toast.makeText(this, "启动密码设置成功", Toast.LENGTH_SHORT).show();
        finish();
    }
}
