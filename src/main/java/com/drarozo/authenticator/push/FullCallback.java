package com.drarozo.authenticator.push;

/**
 * 完整的推送回调接口。
 *
 */
public interface FullCallback extends BaseCallback {
	
	/**
	 * Full push callback combining the result, info, time, detail and retry events.
	 */
	void onResult(int result, String msg, int progress, String detail);
	void onInfo(int progress, String msg, String version, String machineId, String time);
	
    void onTime(long scrollPosition);
    
    void onDetail(int totalCount, int currentIndex, String id, String fileUrl, String maskUrl, String fileName, String version);
    
    void onRetry(int progress);
}
