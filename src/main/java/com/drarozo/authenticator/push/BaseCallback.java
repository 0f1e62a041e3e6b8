package com.drarozo.authenticator.push;

/**
 * Service push data callback interface
 * 服务推送数据回調的接口。
 *
 */
public interface BaseCallback {
	/**
	 * Called when a command got no answer in time: its id, the attempt number and the values
	 * passed with the request.
	 */
	void onTimeout(int commandId, int attempt, String[] values);
}
