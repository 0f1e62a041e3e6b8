/*
 * Applies one fixed set of WebView settings: no zoom, no cache, a wide viewport scaled to fit the
 * screen, JavaScript on, and password saving off.
 */
package com.drarozo.authenticator.utils;

import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewUtils {

  /**
   * 设置WebView基础配置
   * @param webView
   */
  public static void configureWebView(WebView webView) {
    WebSettings webSettings = webView.getSettings();
    webSettings.setSupportZoom(false);
    // Every load goes to the network instead of the cache.
    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    webSettings.setUseWideViewPort(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setSavePassword(false);
  }
}
