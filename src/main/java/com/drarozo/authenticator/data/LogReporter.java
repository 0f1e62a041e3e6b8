/*
 * Packages a text log under a user ID. It either uploads the log through GenerateToken.ask with an
 * XML-like command header, or writes it to a local file named from the user ID and a timestamp.
 * generateLog fills the content from GenerateToken.getLog and always writes the file (mode 0).
 */
package com.drarozo.authenticator.data;

import android.content.Context;

import com.drarozo.authenticator.GenerateToken;
import com.drarozo.authenticator.project.Launcher_AppInit;
import com.drarozo.authenticator.utils.DateUtil;
import com.drarozo.authenticator.utils.LogFileWriter;

/**
 * 日志上报
 */
public class LogReporter {
    private String content;
    private String userId;

    public String getContent() {
        return content;
    }

    public String getUserId() {
        return userId;
    }

    public void send(LogReporter info, int mode) {
        if (info == null) {
            return;
        }

        // 数据包头
        String timestamp = DateUtil.getTimestamp();
        // The file name also appears inside the command header. For user 42 it is auth_42_
        // followed by the DateUtil timestamp; a null user ID becomes the text null.
        String dst_file = "auth" + "_" + info.getUserId() + "_" + timestamp;
        String log_item = "<CMD><ID>" + "10000" + "</ID><ITEM>" + dst_file + "</ITEM><ITEM>log</ITEM><ITEM>" + Launcher_AppInit.appName + ".test" + "</ITEM><ITEM>" + "601" + "</ITEM></CMD>";

        String content = info.getContent();
        if (content == null || content.isEmpty()) {
            return;
        }

        // 内容过长时截断
        if (content.getBytes().length >= 200000)
            content = content.substring(0, Math.min(content.length(), 150000));
        // Content of 200000 or more bytes in the platform encoding is cut to its first 150000
        // characters. Only mode 1 sends that cut text; every other mode passes info.getContent()
        // to the file writer, so the file receives the full text.
        if (mode == 1) {
            GenerateToken.ask(log_item, content.getBytes());
        } else {
            LogFileWriter.writeToFile(dst_file, info.getContent(), true);
        }
        return;
    }

    /**
     * Writes the commands and answers collected so far into a log file under StoragePaths.rootDir.
     */
    public void generateLog(Context context) {
        setContent(GenerateToken.getLog());
        send(this, 0);
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setUserId(String  userId) {
        this.userId = userId;
    }
}
