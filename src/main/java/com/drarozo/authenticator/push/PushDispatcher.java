/*
 * Routes a PushMessage by its code. Codes in pushAllowedCodes are logged through PushLogger
 * against the shared loadingScreen. All other codes go to AppPaths.dispatch, keyed by the
 * callback's upper-cased simple class name.
 */
package com.drarozo.authenticator.push;

import com.drarozo.authenticator.project.Auth_Loading;

import java.util.ArrayList;
import java.util.List;

public class PushDispatcher {

    private static List<Integer> pushAllowedCodes = new ArrayList<Integer>();
    public static Auth_Loading loadingScreen;

    /**
     * 分发推送消息
     * @param callback 回调接口
     * @param message 消息内容，为null时不处理
     * @param data 消息数据
     * @param flags 标志位
     * @param extra 附加值
     */
    public static void dispatchPush(final BaseCallback callback, PushMessage message, byte[] data, int flags, int extra) {
        // A null message is dropped silently.
        if (message != null) {
            final int code = message.getCode();
            final List<String> parameters = message.getItems();

            if (pushAllowedCodes.contains(code)) {
                // Allowed codes are logged only while a loading screen is registered; otherwise
                // they are dropped.
                if(loadingScreen != null){
                    PushLogger.logPushData("PUSH", loadingScreen, code, parameters, null);
                }
            } else {
                // For example, an Auth_Loading callback gives the key AUTH_LOADING.
                final String callbackType = callback.getClass().getSimpleName().toUpperCase();
                AppPaths.dispatch(callbackType, callback, code, parameters);
            }
        }
    }

    public static void dispatchTimeout(BaseCallback callback, int commandId, int attempt, String[] values) {
        callback.onTimeout(commandId, attempt, values);
    }


}
