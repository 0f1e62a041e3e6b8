/*
 * Wraps the defaultconfig SharedPreferences file. initPreferences seeds defaults once, saveMap
 * writes a map of typed values, and loadSettings copies the stored disconnect time, rootpassword
 * string and isRead flag into the TimeRecord from ConfigManager. preferences and editor are static
 * and reassigned by each method, so all callers share them.
 */
package com.drarozo.authenticator.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarozo.authenticator.account.ConfigManager;
import com.drarozo.authenticator.data.TimeRecord;

import java.util.HashMap;
import java.util.Set;

/**
 * 偏好保存
 */
public class PreferencesHelper {

  /**
   * Every method fetches the same file into this field first, so no method relies on an earlier
   * call having set it.
   */
  private static SharedPreferences preferences;
  private static SharedPreferences.Editor editor;

  /**
   * 默认配置文件名
   */
  private static final String CONSTANT_PREFERENCE_NAME = "defaultconfig";

  /**
   * 本地与服务器断开的时间
   */
  private static final String CONSTANT_LOCALMISSSERVER_TIME = "localMissServer_Time";
  private static final String CONSTANT_LOCALMISSSERVER_LONG_TIME = "localMissServer_long_Time";

  private static final String CONSTANT_LOCALMISSSERVER_ROOTPASSWORD = "rootpassword";

  private static final String CONSTANT_LOCALMISSSERVER_ISREAD = "isRead";

  /**
   * isRead 为 false 时写入默认值，然后加载设置
   *
   * @param context
   */
  public static void initPreferences(Context context) {
    preferences = context.getSharedPreferences(CONSTANT_PREFERENCE_NAME, Context.MODE_PRIVATE);
    boolean check = preferences.getBoolean(CONSTANT_LOCALMISSSERVER_ISREAD, false);
    // isRead is written as true with the defaults, so later calls keep the stored values.
    if (!check) {
      editor = preferences.edit();
      editor.putInt(CONSTANT_LOCALMISSSERVER_TIME, 0);
      editor.putLong(CONSTANT_LOCALMISSSERVER_LONG_TIME, 0);
      editor.putString(CONSTANT_LOCALMISSSERVER_ROOTPASSWORD,"");
      editor.putBoolean(CONSTANT_LOCALMISSSERVER_ISREAD, true);
      // commit writes synchronously, so the loadSettings call below sees the defaults just
      // written.
      editor.commit();
    }
    // Runs on every call, whether or not defaults were just written.
    loadSettings(context);
  }

  public static SharedPreferences getPreferences(Context context) {
    preferences = context.getSharedPreferences(CONSTANT_PREFERENCE_NAME, Context.MODE_PRIVATE);
    return preferences;
  }

  public static void saveMap(Context context, HashMap<String, Object> datas) {
    preferences = context.getSharedPreferences(CONSTANT_PREFERENCE_NAME, Context.MODE_PRIVATE);
    editor = preferences.edit();

    Set<String> keyset = datas.keySet();
    for (String keyName : keyset) {
      // Values of any other type, and null values, fail every instanceof check and are skipped
      // without error.
      Object target = datas.get(keyName);

      if (target instanceof String) {
        editor.putString(keyName, target.toString());
      } else if (target instanceof Boolean) {
        editor.putBoolean(keyName, (boolean) target);
      } else if (target instanceof Integer) {
        editor.putInt(keyName, (int) target);
      } else if (target instanceof Long) {
        editor.putLong(keyName, (long) target);
      }
    }

    // All puts go through one commit, so the map is written as a single batch.
    editor.commit();
  }

  public static void loadSettings(Context context) {    // Load the value from preferences file.
    ConfigManager configManager = ConfigManager.getInstance();
    preferences = context.getSharedPreferences(CONSTANT_PREFERENCE_NAME, Context.MODE_PRIVATE);

    // Missing keys read as 0, an empty string and false. These match the defaults initPreferences
    // writes, except isRead, which it writes as true.
    long localmisstime = preferences.getLong(CONSTANT_LOCALMISSSERVER_LONG_TIME, 0);
    String rootpassword = preferences.getString(CONSTANT_LOCALMISSSERVER_ROOTPASSWORD, "");
    boolean check = preferences.getBoolean(CONSTANT_LOCALMISSSERVER_ISREAD, false);
    // The values are set on the object getSettings returns, and nothing is written back to
    // preferences.
    TimeRecord info = configManager.getSettings();
    info.setTime(localmisstime);
    info.setLabel(rootpassword);
    info.setActive(check);
  }
}
