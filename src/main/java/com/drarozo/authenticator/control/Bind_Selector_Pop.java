/*
 * A PopupWindow whose click handler does nothing and whose showAtLocation simply defers to
 * PopupWindow; its constructor passes context and attributes through.
 */
package com.drarozo.authenticator.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;

public class Bind_Selector_Pop extends PopupWindow implements View.OnClickListener {

	public Bind_Selector_Pop(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
	}

}
