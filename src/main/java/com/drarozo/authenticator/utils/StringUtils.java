/*
 * Null-tolerant toString, plus masking that keeps only a string's first and last characters around
 * five asterisks.
 */
package com.drarozo.authenticator.utils;

/**
 * <string工具class，方面处理string操作>
 */
public class StringUtils {

  /**
   * 把object类型转成String,如果object为空返回""
   *
   * @param obj
   * @return
   */
  public static String toSafeString(Object obj) {
    if (obj == null) {
      return "";
    } else {
      return obj.toString();
    }
  }

  /**
   * 保留首尾字符，中间以*****遮盖
   *
   * @param source
   * @return
   */
  public static String maskString(String source) {
    // "abcdef" becomes "a*****f" and a one-character "x" gives "x*****x". An empty or null source
    // throws.
    String result = "";
    result += source.substring(0, 1);
    result += "*****";
    result += source.substring(source.length() - 1);
    return result;
  }
}
