package com.drarozo.authenticator.stubs;

import com.drarozo.authenticator.GenerateToken;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native library (libiconv + libauthenticator) behind GenerateToken's native
 * methods, which cannot be had here. A Robolectric shadow (registered in robolectric.properties):
 * ask() hands the command to the AuthServer stand-in and delivers its answer on a thread of its own
 * through the real GenerateToken.reply; calc() is the 6-digit HOTP (RFC 4226) over the 30-second
 * step; crypto() is the first n hex characters of SHA-1.
 */
@Implements(GenerateToken.class)
public class ShadowGenerateToken {
    private static final long ROUND_TRIP_MS = 50;

    @Implementation
    protected static int ask(final String xml, final byte[] bytes) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // a network round trip: the answer never comes before ask() has returned
                    Thread.sleep(ROUND_TRIP_MS);
                } catch (InterruptedException e) {
                    return;
                }
                String answer = AuthServer.get().handle(xml, bytes);
                if (answer != null) {
                    GenerateToken.reply(answer, null, 0);
                }
            }
        }, "native-ask");
        thread.setDaemon(true);
        thread.start();
        return 0;
    }

    @Implementation
    protected static String calc(String publicKey, String privateKey, int seconds) {
        return hotp(publicKey, privateKey, seconds);
    }

    @Implementation
    protected static String crypto(String text, int length) {
        return digest(text, length);
    }

    static String hotp(String publicKey, String privateKey, int seconds) {
        if (publicKey == null || privateKey == null || publicKey.isEmpty() || privateKey.isEmpty()) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((publicKey + privateKey).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            long step = seconds / 30;
            byte[] counter = new byte[8];
            for (int i = 7; i >= 0; i--, step >>= 8) {
                counter[i] = (byte) step;
            }
            byte[] h = mac.doFinal(counter);
            int offset = h[h.length - 1] & 0x0f;
            int binary = ((h[offset] & 0x7f) << 24) | ((h[offset + 1] & 0xff) << 16)
                    | ((h[offset + 2] & 0xff) << 8) | (h[offset + 3] & 0xff);
            return String.format("%06d", binary % 1000000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String digest(String text, int length) {
        try {
            byte[] sha = MessageDigest.getInstance("SHA-1").digest(
                    (text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : sha) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, Math.min(length, hex.length()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
