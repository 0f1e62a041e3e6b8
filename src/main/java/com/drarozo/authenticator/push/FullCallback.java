/*
 * Extends BaseCallback with result, info, time, detail and retry notifications; PushLogger casts a
 * BaseCallback to this type.
 */
package com.drarozo.authenticator.push;

/**
 * 完整的推送回调接口。
 *
 */
public interface FullCallback extends BaseCallback {
	
	void onResult(int code, String account, int state, String name);
	void onInfo(int code, String status, String account, String name, String sign);
	
    void onTime(long seconds);
    
    void onDetail(int code, int time, String account, String username, String privateKey, String publicKey, String session);
    
    void onRetry(int result);
}
