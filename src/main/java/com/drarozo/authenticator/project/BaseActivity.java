/*
 * Builds this app's modal dialogs from shared layouts and runs a runtime-permission flow for
 * subclasses. onCreate stores a weak reference to the activity, and the dialog builders and
 * permission requests read it, so they must run after onCreate. A permission check stores an
 * optional callback and requests only what is missing, sometimes after a rationale dialog.
 * onRequestPermissionsResult then reports granted or denied to that callback once and clears it.
 */
package com.drarozo.authenticator.project;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.drarozo.authenticator.R;
import com.drarozo.authenticator.push.DoneCallback;
import com.drarozo.authenticator.utils.AppUtils;

import java.lang.ref.WeakReference;

public class BaseActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Kept in a field so the rationale dialog's own button listener can dismiss it.
	 */
	private Dialog permissionDialog;
	/**
	 * Null until onCreate runs; every dialog builder and permission request dereferences it.
	 */
	private WeakReference<Activity> activityRef = null;
	/**
	 * One code, 88, is used for every request from this class, and onRequestPermissionsResult
	 * matches on it.
	 */
	private int requestCode = 88;
	/**
	 * Pending listener for the current permission check; it is cleared after it fires, so each
	 * callback is notified at most once.
	 */
	private PermissionCallback permissionCallback;
	/**
	 * The message dialog that showMessageDialog is showing, so a later call can dismiss it first.
	 */
	private Dialog dialog;

	/**
	 * Builds the dialog but does not show it, and returns null when the activity is finishing. msg
	 * is parsed as HTML, and a null or empty okText or cancelText keeps the layout's default
	 * label.
	 */
	public Dialog createDialog(String title, String msg, String okText, String cancelText, View.OnClickListener okListener, View.OnClickListener cancelListener, int cancelVisibility, int canOutside) {
		if (this.isFinishing()) {
			return null;
		}

		// Uses activityRef, so this only works after onCreate has set it.
		Dialog dialog = new Dialog(activityRef.get(), R.style.dialogC);
		View view = LayoutInflater.from(this).inflate(R.layout.public_dialog_layout, null);

		TextView public_dialog_tv_title = view.findViewById(R.id.public_dialog_tv_title);
		public_dialog_tv_title.setText(title);
		TextView public_dialog_tv_content = view.findViewById(R.id.public_dialog_tv_content);
		public_dialog_tv_content.setText(Html.fromHtml(msg));

		RelativeLayout public_dialog_rl_ok_layout = view.findViewById(R.id.public_dialog_rl_ok_layout);
		RelativeLayout public_dialog_rl_cancel_layout = view.findViewById(R.id.public_dialog_rl_cancel_layout);

		Button public_dialog_btn_ok = view.findViewById(R.id.public_dialog_btn_ok);
		if (okText != null && !"".equals(okText)) {
			public_dialog_btn_ok.setText(okText);
		}
		Button public_dialog_btn_cancel = view.findViewById(R.id.public_dialog_btn_cancel);
		if (cancelText != null && !"".equals(cancelText)) {
			public_dialog_btn_cancel.setText(cancelText);
		}

		// Only 0 hides the cancel row; for example 1 or 2 both show it.
		if (cancelVisibility == 0) {
			public_dialog_rl_cancel_layout.setVisibility(View.GONE);
		} else {
			public_dialog_rl_cancel_layout.setVisibility(View.VISIBLE);
		}

		// Only 1 lets the dialog be cancelled by back or an outside touch; any other value blocks
		// both.
		if (canOutside == 1) {
			dialog.setCancelable(true);
		} else {
			dialog.setCancelable(false);
		}
		dialog.setContentView(view);

		// okListener is attached unwrapped, so the dialog stays open unless the listener dismisses
		// it.
		public_dialog_btn_ok.setOnClickListener(okListener);
		if (cancelListener != null) {
			public_dialog_btn_cancel.setOnClickListener(cancelListener);
		} else {
			// With no cancel listener the cancel button just closes the dialog.
			public_dialog_btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
		return dialog;
	}

	// 不随系统字体大小而改变
	@Override
	public Resources getResources() {
		// Each call overwrites the resources' configuration with a default one, whose font scale
		// is 1.0, before returning it.
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}

	/**
	 * Consent dialog whose body is a description, then clickable agreement links, then a second
	 * description. removeCancelBtn and autoCanceled work like cancelVisibility and canOutside in
	 * createDialog.
	 */
	protected Dialog createOauthDialog(String title, String msg, String okText, String cancelText, View.OnClickListener okListener, View.OnClickListener cancelListener, int removeCancelBtn, int autoCanceled, String[] links) {
		if (this.isFinishing()) {
			return null;
		}
		// Declared final so the fallback cancel listener can capture and dismiss it.
		final Dialog dialog = new Dialog(activityRef.get(), R.style.dialogC);
		View view = LayoutInflater.from(this).inflate(R.layout.public_dialog_layout4oauth, null);

		TextView public_dialog_tv_title = view.findViewById(R.id.public_dialog_tv_title);
		public_dialog_tv_title.setText(title);

		String tip = activityRef.get().getString(R.string.global_app_oauth_desc);
		TextView public_dialog_tv_content = view.findViewById(R.id.public_dialog_tv_content);

		// This text is replaced further down by the composed text.
		public_dialog_tv_content.setText(tip);
		String top = "《用户协议》和《隐私权政策》";
		// Each link entry is "start,end,url", giving character offsets into top. For example,
		// "0,6,..." covers characters 0 to 5 of top. Custom links must use offsets that fit
		// the text they are applied to.
		String[] linkArr = links != null ? links : new String[] { "0,6,https://www.vendor.example/protocol.htm", "7,14,https://www.vendor.example/priprotocol.htm" };
		SpannableString linkText = AppUtils.createClickableText(activityRef.get().getApplicationContext(), top, linkArr, Color.parseColor("#ff7310"));
		// The body is the first description, then the clickable link text, then the second
		// description, joined in that order.
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(activityRef.get().getString(R.string.global_app_oauth_desc));
		sb.append(linkText);
		sb.append(activityRef.get().getString(R.string.global_app_oauth_desc2));

		// Without LinkMovementMethod the TextView does not pass taps to the clickable spans.
		public_dialog_tv_content.setMovementMethod(LinkMovementMethod.getInstance());
		public_dialog_tv_content.setText(sb);

		RelativeLayout public_dialog_rl_ok_layout = view.findViewById(R.id.public_dialog_rl_ok_layout);
		RelativeLayout public_dialog_rl_cancel_layout = view.findViewById(R.id.public_dialog_rl_cancel_layout);

		Button public_dialog_btn_ok = view.findViewById(R.id.public_dialog_btn_ok);
		if (okText != null && !"".equals(okText)) {
			public_dialog_btn_ok.setText(okText);
		}
		Button public_dialog_btn_cancel = view.findViewById(R.id.public_dialog_btn_cancel);
		if (cancelText != null && !"".equals(cancelText)) {
			public_dialog_btn_cancel.setText(cancelText);
		}

		if (removeCancelBtn == 0) {
			public_dialog_rl_cancel_layout.setVisibility(View.GONE);
		} else {
			public_dialog_rl_cancel_layout.setVisibility(View.VISIBLE);
		}

		if (autoCanceled == 1) {
			dialog.setCancelable(true);
		} else {
			dialog.setCancelable(false);
		}
		dialog.setContentView(view);

		public_dialog_btn_ok.setOnClickListener(okListener);
		if (cancelListener != null) {
			public_dialog_btn_cancel.setOnClickListener(cancelListener);
		} else {
			public_dialog_btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
		return dialog;
	}

	/**
	 * An empty result array counts as not granted. A single denial fails the check, so [GRANTED,
	 * DENIED] gives false.
	 */
	public boolean isAllGranted(int[] grantResults) {
		if (grantResults.length < 1) {
			return false;
		}
		for (int i : grantResults) {
			if (i != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Stores the callback first. Below API 23, or when every permission is already held, it calls
	 * onGranted at once and clears it. Otherwise the answer arrives later in
	 * onRequestPermissionsResult. A null or empty permissions list returns before the callback is
	 * stored, so it is never invoked.
	 */
	public void checkAndRequestPermissionsWithCallback(String message, int requestType, PermissionCallback callback, String... permissions) {
		if (permissions == null || permissions.length == 0)
			return;
		permissionCallback = callback;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			if (this.permissionCallback != null) {
				this.permissionCallback.onGranted();
				this.permissionCallback = null;
			}
			return;
		}
		if (!hasAllPermissions(permissions)) {
			showRationaleOrRequest(message, requestType, requestCode, permissions);
		} else {
			if (this.permissionCallback != null) {
				this.permissionCallback.onGranted();
				this.permissionCallback = null;
			}
		}
	}

	/**
	 * Same flow as the callback variant, but it does not set a callback. It notifies whatever
	 * callback an earlier call left pending.
	 */
	public void checkAndRequestPermissions(String message, int requestType, String... permissions) {
		if (permissions == null || permissions.length == 0)
			return;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			if (this.permissionCallback != null) {
				this.permissionCallback.onGranted();
				this.permissionCallback = null;
			}
			return;
		}
		if (!hasAllPermissions(permissions)) {
			showRationaleOrRequest(message, requestType, requestCode, permissions);
		} else {
			if (this.permissionCallback != null) {
				this.permissionCallback.onGranted();
				this.permissionCallback = null;
			}
		}
	}

	private boolean hasAllPermissions(String[] permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * requestType picks the route. If no rationale is needed and the type is 2, nothing is
	 * requested. If a rationale is needed and the type is 1, a dialog asks first. Every other
	 * case, such as type 0 or type 2 with a rationale, requests directly.
	 */
	private void showRationaleOrRequest(String message, int requestType, int requestCode, String[] permissions) {
		if (!shouldShowRationale(permissions)) {
			if (requestType == 2) {
				return;
			}
		} else if (requestType == 1) {
			// Cancel is hidden and cancelable is 0, so the only way out is the button, which
			// dismisses the dialog and then requests.
			permissionDialog = this.createDialog("", message, "请求权限", "", new View.OnClickListener() {
				@Override public void onClick(View v) {
					permissionDialog.dismiss();
					ActivityCompat.requestPermissions(activityRef.get(), permissions, requestCode);
				}
			}, null, 0, 0);
			// createDialog gives null while finishing; in that case nothing is shown and nothing
			// is requested.
			if (permissionDialog != null) {
				permissionDialog.show();
			}
			return;
		}
		ActivityCompat.requestPermissions(activityRef.get(), permissions, requestCode);
	}

	private boolean shouldShowRationale(String[] permissions) {
		for (String permission : permissions) {
			// True as soon as any one permission needs a rationale.
			if (ActivityCompat.shouldShowRequestPermissionRationale(activityRef.get(), permission)) {
				return true;
			}
		}
		return false;
	}

	public interface PermissionCallback {
		void onGranted();

		void onDenied();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before the permission check below, because its helpers dereference
		// activityRef.
		activityRef = new WeakReference<Activity>(BaseActivity.this);
		// Uses type 0, so any missing permission is requested directly without a dialog. No
		// callback is pending yet, so nobody is notified.
		checkAndRequestPermissions("获取相关权限", 0, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WAKE_LOCK);
	}

	@Override public void onRequestPermissionsResult(int pCode, String[] permissions, int[] grantResults) {
		// Codes other than 88 go to the superclass untouched.
		if (pCode == requestCode) {
			if (isAllGranted(grantResults)) {
				if (this.permissionCallback == null) {
					return;
				}
				this.permissionCallback.onGranted();
			} else {
				if (this.permissionCallback == null) {
					return;
				}
				this.permissionCallback.onDenied();
			}
			// Reached only when a callback existed; clearing it means a repeated result cannot
			// fire it twice.
			this.permissionCallback = null;
		} else {
			super.onRequestPermissionsResult(pCode, permissions, grantResults);
		}
	}

	/**
	 * 显示弹窗
	 *
	 * @param title
	 *            标题
	 * @param msg
	 *            正文
	 */
	public void showMessageDialog(String title, String msg) {
		// Dismisses any message dialog still showing before building a new one. Cancel is hidden
		// and outside taps cancel, so OK simply closes it. Errors while building are printed, and
		// nothing is shown.
		if (!activityRef.get().isFinishing()) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
			try {
				dialog = createDialogWithCallbacks(title, msg, null, null, null, null, 0, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (dialog != null) {
				dialog.show();
			}
		}
	}

	/**
	 * Same options as createDialog, but both buttons always dismiss the dialog before running
	 * their DoneCallback, so the callback runs with the dialog already closed.
	 */
	public Dialog createDialogWithCallbacks(String title, String msg, String okText, String cancelText, DoneCallback okDoneCallback, DoneCallback cancelDoneCallback, int cancelVisibility, int autoCanceled) {

		if (this.isFinishing()) {
			return null;
		}

		final Dialog dialog = new Dialog(activityRef.get(), R.style.dialogC);
		View view = LayoutInflater.from(this).inflate(R.layout.public_dialog_layout, null);

		TextView public_dialog_tv_title = view.findViewById(R.id.public_dialog_tv_title);
		public_dialog_tv_title.setText(title);
		TextView public_dialog_tv_content = view.findViewById(R.id.public_dialog_tv_content);
		public_dialog_tv_content.setText(Html.fromHtml(msg));

		RelativeLayout public_dialog_rl_ok_layout = view.findViewById(R.id.public_dialog_rl_ok_layout);
		RelativeLayout public_dialog_rl_cancel_layout = view.findViewById(R.id.public_dialog_rl_cancel_layout);

		Button public_dialog_btn_ok = view.findViewById(R.id.public_dialog_btn_ok);
		if (okText != null && !"".equals(okText)) {
			public_dialog_btn_ok.setText(okText);
		}
		Button public_dialog_btn_cancel = view.findViewById(R.id.public_dialog_btn_cancel);
		if (cancelText != null && !"".equals(cancelText)) {
			public_dialog_btn_cancel.setText(cancelText);
		}

		if (cancelVisibility == 0) {
			public_dialog_rl_cancel_layout.setVisibility(View.GONE);
		} else {
			public_dialog_rl_cancel_layout.setVisibility(View.VISIBLE);
		}

		if (autoCanceled == 1) {
			dialog.setCancelable(true);
		} else {
			dialog.setCancelable(false);
		}
		dialog.setContentView(view);

		public_dialog_btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (okDoneCallback != null) {
					okDoneCallback.onDone();
				}
			}

		});
		public_dialog_btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (cancelDoneCallback != null) {
					cancelDoneCallback.onDone();
				}
			}

		});
		return dialog;
	}

}
