/*
 * Static helpers. dpToPx converts dp to pixels using the display density. createClickableText
 * builds a SpannableString whose listed ranges open LiaoRedirect_HTMLPage with a title and URL
 * when tapped. getDeviceId derives an identifier of at most 15 characters by hashing Build fields
 * with HashUtils.
 */
package com.drarozo.authenticator.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.drarozo.authenticator.project.LiaoRedirect_HTMLPage;

import java.text.SimpleDateFormat;

public class AppUtils {

  public static int dpToPx(Context context, float dpValue) {
    final float scale = context.getResources().getDisplayMetrics().density;
    // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5
    // + 0.5, which becomes 28 px.
    return (int) (dpValue * scale + 0.5f);
  }

  public static SpannableString createClickableText(final Context context,
                                                    final String text,
                                                    final String[] clickedSpanKey,
                                                    final int foregroundColor) {
    SpannableString spannedText = new SpannableString(text);
    if (clickedSpanKey != null && clickedSpanKey.length > 0) {
      // A malformed entry, such as a missing part, a non-number, or a range outside the text,
      // throws here and is only logged. Spans from earlier entries stay, and later entries are
      // skipped.
      try {
        // 每项格式为 "起点,终点,链接"
        for (String item : clickedSpanKey) {
          // The limit of 3 keeps any commas inside the link in spans[2], so "2,6,a,b" gives start
          // 2, end 6 and url "a,b".
          String[] spans = item.split(",", 3);
          int start = Integer.parseInt(spans[0]);
          int end = Integer.parseInt(spans[1]);
          // The tapped text itself becomes the page title. With text "Read terms" and entry
          // "5,10,...", the title is "terms".
          final String title = text.substring(start, end);
          final String url = spans[2];
          spannedText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
              Intent htmlIntent = new Intent();
              htmlIntent.putExtra("title", title);
              htmlIntent.putExtra("url", url);
              htmlIntent.setClass(context, LiaoRedirect_HTMLPage.class);
              // NEW_TASK is required because context may not be an Activity.
              htmlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              context.startActivity(htmlIntent);
            }
          }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          // NoUnderlineSpan removes the underline a ClickableSpan would draw, and
          // ForegroundColorSpan gives the range foregroundColor.
          spannedText.setSpan(new NoUnderlineSpan(), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
          spannedText.setSpan(new ForegroundColorSpan(foregroundColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
      } catch (Exception err) {
        err.printStackTrace();
      }
    }

    return spannedText;
  }

  /**
   * 获得客户端的唯一标识
   */
  public static String getDeviceId() {
    // SERIAL and MANUFACTURER contribute only their lengths modulo 10, each as a single digit.
    String m_szDevIDShort = Build.MODEL + //型号
        Build.SERIAL.length() % 10 + // 硬件序列号
        Build.DEVICE + //Device
        Build.BOARD + // 主板
        Build.BRAND + //  品牌
        Build.HARDWARE + //Hardware
        Build.MANUFACTURER.length() % 10; //生产厂商

    String uniqueID = HashUtils.hash(m_szDevIDShort);
    // The hash is cut to its first 15 characters. A null or shorter result is returned unchanged.
    if (uniqueID != null && uniqueID.length() > 15) {
      uniqueID = uniqueID.substring(0, 15);
    }

    return uniqueID;
  }

  static final SimpleDateFormat DEFAULT_FORMAT = new SimpleDateFormat("yy.MM.dd HH:mm");


}
