package com.drarozo.authenticator.account;

import com.drarozo.authenticator.data.AccountInfo;
import com.drarozo.authenticator.data.ResultInfo;

public class DataManager {
    private static final DataManager instance = new DataManager();
    private static ResultInfo statusInfo;
    private static AccountInfo sessionInfo;

    private DataManager() {
        // 私有构造函数
    }

    /**
     * Both shared objects are created on the first call and reused afterwards. The check is not
     * synchronized.
     */
    public static DataManager getInstance() {
        if (statusInfo == null) {
            statusInfo = new ResultInfo();
        }
        if (sessionInfo == null) {
            sessionInfo = new AccountInfo();
        }
        return instance;
    }

    public synchronized AccountInfo getSessionInfo() {
        return sessionInfo;
    }

    public synchronized ResultInfo getStatusInfo() {
        return statusInfo;
    }

    // 更新数据
    public void updateSession(String sessionId, String sessionUrl, int sessionType, String sessionCookie) {
        if (sessionInfo == null) return;
        sessionInfo.setUserId(sessionId);
        sessionInfo.setSession(sessionUrl);
        sessionInfo.setState(sessionType);
        sessionInfo.setUsername(sessionCookie);
    }

    /**
     * Does nothing if getInstance has never been called. Each argument is stored in the setter
     * called on the line below it.
     */
    public void updateStatus(int statusCode, String statusMessage, String statusDetails, String statusTimestamp, long localMissServerTime) {
        if (statusInfo == null) return;
        statusInfo.setResult(statusCode);
        statusInfo.setUserId(statusMessage);
        statusInfo.setToken(statusDetails);
        statusInfo.setUsername(statusTimestamp);
        statusInfo.setUsername(statusTimestamp);
        statusInfo.setLocalMissServerTime(localMissServerTime);
    }
}
