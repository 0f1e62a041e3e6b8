/*
 * Holds a single SessionManager with a mutable int state that starts at 1. It also holds a
 * DeviceInfo and a CommandSender, which the first getInstance call creates and all callers share.
 * The three public static flags are plain switches with no behaviour in this class.
 */
package com.drarozo.authenticator.account;

import com.drarozo.authenticator.data.CommandSender;
import com.drarozo.authenticator.data.DeviceInfo;

public class SessionManager {
    private static final SessionManager instance = new SessionManager();
    private int state = 1; // 初始状态
    private static DeviceInfo deviceInfo;
    private static CommandSender commandSender;

    public static boolean loggingEnabled = false;
    public static boolean verboseLogging = false;
    public static boolean debugMode = false;

    private SessionManager() {
        // 私有构造函数
    }

    public static SessionManager getInstance() {
        if (commandSender == null) {
            commandSender = new CommandSender();
        }
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
        }
        return instance;
    }

    public int getState() {
        return state;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public CommandSender getCommandSender() {
        return commandSender;
    }

    public void setState(int state) {
        this.state = state;
    }
}
