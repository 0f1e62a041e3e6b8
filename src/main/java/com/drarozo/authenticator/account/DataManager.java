/*
 * Keeps one shared ResultInfo and one AccountInfo as static state, created on the first
 * getInstance call and exposed through the single DataManager. updateSession and updateStatus copy
 * their arguments into those objects in place, so any reference taken from the getters sees the
 * new values. The getters are synchronized but the update methods are not.
 */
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
    public void updateSession(String userId, String session, int state, String username) {
        // The four fields are set one at a time, not as a unit.
        if (sessionInfo == null) return;
        sessionInfo.setUserId(userId);
        sessionInfo.setSession(session);
        sessionInfo.setState(state);
        sessionInfo.setUsername(username);
    }

    /**
     * Does nothing if getInstance has never been called.
     */
    public void updateStatus(int result, String userId, String token, String username, long localMissServerTime) {
        if (statusInfo == null) return;
        statusInfo.setResult(result);
        statusInfo.setUserId(userId);
        statusInfo.setToken(token);
        statusInfo.setUsername(username);
        statusInfo.setLocalMissServerTime(localMissServerTime);
    }
}
