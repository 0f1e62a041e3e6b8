/*
 * Wraps a caller-supplied layout in a non-cancelable Dialog with take-photo, pick-photo and cancel
 * buttons, and forwards the first two to a BindSelectorListener. The buttons are wired in the
 * constructor before the Dialog exists. setCallback must be called before a photo button is
 * clicked, since onClick calls the listener directly.
 */
package com.drarozo.authenticator.control;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.drarozo.authenticator.R;

public class BindSelectorDialog implements View.OnClickListener {

	private Dialog dialog;
	private Button takePhotoBtn;
	private Button getPhotoBtn;
	private Button cancelBtn;
	private View view = null;
	private BindSelectorListener callback;

	public BindSelectorDialog(Context context, View view, int theme) {
		this.view = view;
		initViews();
		dialog = new Dialog(context, theme);
		// Back presses do not close it; only the three buttons do.
		dialog.setCancelable(false); 
		dialog.setContentView(this.view);
	}

	public void initViews() {
		takePhotoBtn = view.findViewById(R.id.bind_selector_btn_takePhoto);
		getPhotoBtn = view.findViewById(R.id.bind_selector_btn_getphoto);
		cancelBtn = view.findViewById(R.id.bind_selector_btn_cancel);
		
		takePhotoBtn.setOnClickListener(this);
		getPhotoBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}

	public void setCallback(BindSelectorListener callback) {
		this.callback = callback;
	}

	public void show() {
		if (dialog != null) {
			dialog.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bind_selector_btn_takePhoto:
			callback.onTakePhoto();
			break;
		case R.id.bind_selector_btn_getphoto:
			callback.onGetPhoto();
			break;
		case R.id.bind_selector_btn_cancel:
			break;
		// Clicks from any other view return without closing the dialog.
		default:
			return;
		}
		dialog.cancel();
	}

	public interface BindSelectorListener {
		public void onTakePhoto();
		public void onGetPhoto();
	}

}
