package com.drarozo.authenticator.utils;

import com.drarozo.authenticator.GenerateToken;

public class TokenUtils {

  /**
   * The 20 is passed to GenerateToken.crypto; encryptShort passes 10.
   */
  public static String encryptLong(String str) {
    String pc1 = GenerateToken.crypto(str, 20);
    return pc1;
  }

  public static String encryptShort(String str) {
    String pc1 = GenerateToken.crypto(str, 10);
    return pc1;
  }
}
