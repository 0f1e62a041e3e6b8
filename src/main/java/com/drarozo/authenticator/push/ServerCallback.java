package com.drarozo.authenticator.push;

/**
 * Service push data callback interface
 * 服务推送数据回調的接口。
 *
 */
public interface ServerCallback extends BaseCallback {

    /**
     * Receives a time value pushed by the server.
     */
    void onTime(long seconds);

    void onStatus(int status, String content, String option);

}
