package com.drarozo.authenticator.utils;

import com.drarozo.authenticator.GenerateToken;

public class TokenUtils {

  /**
   * The 20 is passed to GenerateToken.crypto; encryptShort passes 10. Callers want the bytes.
   */
  public static byte[] encryptLong(String str) {
    return GenerateToken.crypto(str, 20).getBytes();
  }

  public static String encryptShort(String str) {
    return GenerateToken.crypto(str, 10);
  }
}
