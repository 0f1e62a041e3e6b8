/*
 * UnderlineSpan subclass that draws text in the paint's link color with underlining turned off.
 * AppUtils uses it so that links are colored but not underlined.
 */
package com.drarozo.authenticator.utils;

import android.text.TextPaint;
import android.text.style.UnderlineSpan;

/**
 * 移除链接地址下滑线
 */
public class NoUnderlineSpan extends UnderlineSpan {
  @Override
  public void updateDrawState(TextPaint ds) {
    ds.setColor(ds.linkColor);
    ds.setUnderlineText(false);
  }
}
