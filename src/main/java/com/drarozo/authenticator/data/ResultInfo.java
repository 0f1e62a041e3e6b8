/*
 * Holds one reply from the security-code service: result code, user ID, local-to-server clock
 * offset, token, username, state, a changed flag, and a seed and secret. TokenDisplay reads the
 * offset, secret and seed from this object to compute codes. Seed and secret default to null,
 * while the other strings start empty. state has no setter here, so it stays 0.
 */
package com.drarozo.authenticator.data;

/**
 * 记录安全码服务中心返回内容
 *
 */
public class ResultInfo {
    // 返回码
    private int result = 0;
    // 账户ID
    private String userId = "";
    // 本地和服务器的时间差
    private long localMissServerTime = 0;
    /* 安全码 */
    private String token = "";
    /* 用户名 */
    private String username = "";
    private int state;
    private int changed = 0;

    private String seed;
    private String secret;

    public int getChanged() {
        return changed;
    }

    public String getSeed() {
        return seed;
    }

    public String getSecret() {
        return secret;
    }

    /**
     * TokenDisplay adds this value to System.currentTimeMillis()/1000, so it is treated as
     * seconds. An offset of -5 with a local clock at 1000 s gives a server time of 995.
     */
    public long getLocalMissServerTime() {
        return localMissServerTime;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public void setSession(String session) {
    }

    public void setChanged(int changed) {
        this.changed = changed;
    }

    public void setSeed(String seed) {
        this.seed = seed;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setLocalMissServerTime(long localMissServerTime) {
        this.localMissServerTime = localMissServerTime;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String toString() {
        // Debug dump with one field per line. Seed and secret are left out.
        String result = "";
        result += "result===" + this.result;
        result += "\nresult_userid===" + this.userId;
        result += "\nresult_LocalMissServer_Time===" + this.localMissServerTime;
        result += "\nresult_token===" + this.token;
        result += "\nresult_username===" + this.username;
        result += "\nisState===" + this.state;
        result += "\nisChange===" + this.changed;
        return result;
    }
}
