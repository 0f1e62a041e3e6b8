/*
 * Listens for connectivity broadcasts, records in the shared SessionManager whether any network is
 * up, and may show a toast naming the kind of network. onReceive stores the context, queries wifi
 * and mobile info, sets state 1 or 0, then hands a message code to showNetworkToast.
 */
package com.drarozo.authenticator.project.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.drarozo.authenticator.account.SessionManager;

/**
 * @description:网络状态变化广播接收者
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
    /**
     * Set at the start of each onReceive, before showNetworkToast runs, because the toast reads
     * it.
     */
    private Context context;
    private int notifyEnabled = 1;
    private static SessionManager appState = SessionManager.getInstance();

    /**
     * Toasts appear only while notifyEnabled is 0. msgEnum 1 picks the wifi text and 0 the mobile
     * text; any other value, such as the 1000 onReceive passes, picks the disconnected text.
     */
    private void showNetworkToast(int msgEnum) {
        if (notifyEnabled == 0) {
            if (msgEnum == 1) {
                Toast.makeText(this.context, "发现可用网络,已连接wifi网络", Toast.LENGTH_LONG).show();
            } else if (msgEnum == 0) {
                Toast.makeText(this.context, "发现可用网络,已连接移动网络", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this.context, "您的网络连接已中断", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        ConnectivityManager mCm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo gprs = mCm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = mCm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Wifi is checked first, so when both wifi and mobile are up the state is 1 and the wifi
        // message is chosen.
        // A device without a mobile radio (or wifi) has no info for it.
        if (wifi != null && wifi.isConnectedOrConnecting()) {
            appState.setState(1);
            showNetworkToast(1);
        } else if (gprs != null && gprs.isConnectedOrConnecting()) {
            // Wifi and mobile both count as connected, so both branches store 1 and differ only in
            // the toast code.
            appState.setState(1);
            showNetworkToast(0);
        } else {
            // State 0 is stored only when neither network is connected or connecting.
            appState.setState(0);
            showNetworkToast(1000);
        }
    }

}
