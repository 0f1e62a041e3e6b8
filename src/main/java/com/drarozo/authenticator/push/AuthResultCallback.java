package com.drarozo.authenticator.push;

/**
 * Service push data callback interface
 * 服务推送数据回調的接口。
 *
 */
public interface AuthResultCallback extends BaseCallback {

    /**
     * Reports an authentication result, including the received count.
     */
    void onAuthResult(int i, String msg, int finalRecvNum, String info);

    void onAuthInfo(int i, String msg, String addr, String port, String pwd);

}
