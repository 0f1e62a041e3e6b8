/*
 * Describes one security code: its digit count, a URL, a path cut from that URL, a secret and a
 * validity flag.
 */
package com.drarozo.authenticator.data;

/**
 * 安全码相关信息的封装类
 *
 */
public class TokenInfo {
    private int digits;
    private String url;
    private String path;
    private String secret;
    private boolean valid;

    public int getDigits() {
        return digits;
    }

    public String getUrl() {
        return url;
    }

    public String getSecret() {
        return secret;
    }

    public String getPath() {
        return path;
    }

    // 是否有效
    public boolean isValid() {
        return valid;
    }

    // 安全码位数
    public void setDigits(int digits) {
        this.digits = digits;
    }

    // 设置URL，并截取最后一个"/"开始的路径
    public void setUrl(String url) {
        // path is derived here, never set directly. It is the URL from its last slash onward, so
        // "a/b/token" gives "/token". The URL must be non-null and contain a slash; otherwise this
        // method throws.
        this.url = url;
        int pos = this.url.lastIndexOf("/");
        this.path = this.url.substring(pos);
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    // 是否有效
    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
