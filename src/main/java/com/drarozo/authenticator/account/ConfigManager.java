/*
 * Lazily creates one shared TimeRecord on the first getInstance call and hands it out through the
 * single ConfigManager, so every getSettings caller sees the same object.
 */
package com.drarozo.authenticator.account;

import com.drarozo.authenticator.data.TimeRecord;

public class ConfigManager {
    private static final ConfigManager instance = new ConfigManager();
    private static TimeRecord settings;

    private ConfigManager() {
        // 私有构造函数
    }

    public static ConfigManager getInstance() {
        if (settings == null) {
            settings = new TimeRecord();
        }
        return instance;
    }


    public TimeRecord getSettings(){
        return settings;
    }
}
