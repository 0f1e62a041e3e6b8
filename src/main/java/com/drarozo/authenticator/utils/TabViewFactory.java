/*
 * TabContentFactory that gives every tab, whatever its tag, a new blank View built on the stored
 * context.
 */
package com.drarozo.authenticator.utils;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

public class TabViewFactory implements TabHost.TabContentFactory {
  private Context context = null;

  public TabViewFactory(Context context) {
    this.context = context;
  }

  @Override
  public View createTabContent(String tag) {
    return new View(this.context);
  }
}
