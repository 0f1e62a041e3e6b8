package com.drarozo.authenticator.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 字符串摘要，返回小写十六进制
 */
public class HashUtils {

  public static String hash(String str) {
    try {
      // Every Java platform must provide SHA-256, and the result is always 64 hex characters.
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(str.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte b : digest) {
        // %02x keeps leading zeros, so 0x0a prints "0a". A negative byte prints as two digits,
        // e.g. -1 prints "ff".
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      return null;
    }
  }
}
