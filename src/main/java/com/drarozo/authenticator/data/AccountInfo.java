/*
 * Holds one account's user ID, username and state. The strings start empty and the state starts at
 * 0, so each getter returns these defaults until its setter has run.
 */
package com.drarozo.authenticator.data;

public class AccountInfo {
    /* 账户ID */
    private String userId = "";
    /* 用户状态 */
    private int state = 0;
    /* 用户名 */
    private String username = "";

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public void setSession(String session) {

    }

    public int getState() {
        return state;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setState(int state) {
        this.state = state;
    }
}
