/*
 * Shows messages through one reused Toast with a custom layout, parsing the text as HTML and
 * placing it near the bottom. Any call within 2000 ms of the last shown toast is ignored.
 */
package com.drarozo.authenticator.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.drarozo.authenticator.R;

public class ToastHelper {
  private Toast toast;
  private TextView messageView;;
  private long lastShowTime = 0;

  @SuppressLint("InflateParams")
  public ToastHelper (Context context) {
    toast = new Toast(context);
    View layout = LayoutInflater.from(context).inflate(R.layout.public_toast, null);
    messageView = layout.findViewById(R.id.toast_dialog_text);
    toast.setView(layout);
  }

  public void showToast(String message, int duration) {
    long currentTime = System.currentTimeMillis();
    // Throttled calls are dropped, not queued. Calls at 0, 1500 and 2500 ms show the first and the
    // third.
    if ((currentTime - lastShowTime) > 2000) {
      lastShowTime = currentTime;
      toast.setDuration(duration);
      // Placed 250 px up from the bottom edge.
      toast.setGravity(Gravity.BOTTOM, 0, 250);
      messageView.setText(Html.fromHtml(message));
      toast.show();
    }
  }
}
