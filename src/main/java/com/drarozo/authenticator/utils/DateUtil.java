package com.drarozo.authenticator.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateUtil {
  /**
   * All but timestampFormat are unused here. SimpleDateFormat is not thread-safe, so sharing these
   * static instances across threads is not covered.
   */
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
  private static SimpleDateFormat monthDayTimeFormat = new SimpleDateFormat("MM-dd HH:mm");
  private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  private static SimpleDateFormat timestampFormat = new SimpleDateFormat("MM-dd_HHmmss");
  private static SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM-dd");
  private static SimpleDateFormat dateTimeMillisFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");

  public static String getTimestamp() {
    // This gives month-day_hourminsec with no year, for example "03-07_140502".
    return timestampFormat.format(Calendar.getInstance().getTime());
  }
}
