package com.drarozo.authenticator.push;

/**
 * Service push data callback interface
 * 服务推送数据回調的接口。
 *
 */
public interface BaseCallback {
	/**
	 * Delivers one batch: its id, the total count and the batch's string values.
	 */
	void onBatch(int batchId, int totalCount, String[] params);
}
