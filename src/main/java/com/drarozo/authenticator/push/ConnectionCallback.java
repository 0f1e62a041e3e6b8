package com.drarozo.authenticator.push;

/**
 * Service push data callback interface
 * 服务推送数据回調的接口。
 *
 */
public interface ConnectionCallback extends BaseCallback {

    /**
     * Receives a single pushed message together with its code.
     */
    void onMessage(int code, String message, String body);
}
