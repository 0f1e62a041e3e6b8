package com.drarozo.authenticator.utils;

import com.drarozo.authenticator.GenerateToken;

public class TokenUtils {

  /**
   * The 20 is passed to GenerateToken.crypto; encryptShort passes 10. Callers want the bytes.
   */
  public static byte[] encryptLong(String str) {
    String pc1 = GenerateToken.crypto(str, 20);
    return pc1.getBytes();
  }

  public static String encryptShort(String str) {
    String pc1 = GenerateToken.crypto(str, 10);
    return pc1;
  }
}
