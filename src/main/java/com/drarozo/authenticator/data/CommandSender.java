package com.drarozo.authenticator.data;

/**
 * 配置服务返回的版本信息记录，由Auth_Logo填写
 */
public class CommandSender {
    /**
     * Every field stays null or zero until its setter runs. The setters store values as given,
     * with no checks, and the class exposes no getters.
     */
    private String minVersion;
    private String serverVersionName;
    private String updateDate;
    private String downloadUrl;
    private double fileSize;
    private String updateLog;
    private int updateType;
    private String extraInfo;

    public void setMinVersion(String minVersion) {
        this.minVersion = minVersion;
    }

    public void setServerVersionName(String serverVersionName) {
        this.serverVersionName = serverVersionName;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setFileSize(double fileSize) {
        this.fileSize = fileSize;
    }

    public void setUpdateLog(String updateLog) {
        this.updateLog = updateLog;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }
}
