package com.drarozo.authenticator.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateUtil {
  /**
   * All but dateFormat3 are unused here. SimpleDateFormat is not thread-safe, so sharing these
   * static instances across threads is not covered.
   */
  private static SimpleDateFormat dateFormat1_2 = new SimpleDateFormat("yyyy-MM-dd");
  private static SimpleDateFormat dateFormat2_1 = new SimpleDateFormat("MM-dd HH:mm");
  private static SimpleDateFormat dateFormat2_2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  private static SimpleDateFormat dateFormat3 = new SimpleDateFormat("MM-dd_HHmmss");
  private static SimpleDateFormat dateFormat4 = new SimpleDateFormat("MM-dd");
  private static SimpleDateFormat dateFormat5 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");

  public static String getTimestamp() {
    // This gives month-day_hourminsec with no year, for example "03-07_140502".
    return dateFormat3.format(Calendar.getInstance().getTime());
  }
}
