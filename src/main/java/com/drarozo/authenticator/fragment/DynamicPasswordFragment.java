/*
 * Shows the six-digit dynamic password for the current account and lets the user copy the current
 * token. Drawing and timing are left to a TokenDisplay built from six ImageViews and a wave view.
 * Once the activity exists, the account is read from DataManager; with no token the display is
 * cleared. Otherwise the display starts at once when SessionManager reports state 0, or else
 * Auth_Loading runs with request 600 and the display starts when it returns RESULT_OK.
 * onCreateView must run before initTokenDisplay, because the views and context are assigned there.
 */
package com.drarozo.authenticator.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drarozo.authenticator.R;
import com.drarozo.authenticator.account.DataManager;
import com.drarozo.authenticator.account.SessionManager;
import com.drarozo.authenticator.data.ResultInfo;
import com.drarozo.authenticator.project.Auth_Loading;
import com.drarozo.authenticator.project.MicWaveView;
import com.drarozo.authenticator.token.TokenDisplay;
import com.drarozo.authenticator.utils.TokenUtils;

public class DynamicPasswordFragment extends Fragment implements View.OnClickListener {
	private Context context;

	private DataManager authService = null;
	private String imei;
	private TokenDisplay tokenDisplay;
	private TextView userIdView;
	private Button copyButton;
	private ClipboardManager clipboardManager;
	private MicWaveView waveView;
	private ImageView digit1View,digit2View,digit3View,digit4View,digit5View,digit6View;

	/**
	 * Uses the digit views, wave view and context from onCreateView, then loads the current
	 * account with refreshUserInfo(null).
	 */
	private void initTokenDisplay(){
		tokenDisplay = TokenDisplay.getInstance(context, digit1View,
				digit2View, digit3View, digit4View, digit5View, digit6View,
				waveView, imei);
		refreshUserInfo(null);
	}

	/**
	 * A null resultInfo means the current status is read from DataManager; a null or empty token
	 * clears the label and resets the display.
	 */
	private void refreshUserInfo(ResultInfo resultInfo){
		if(resultInfo == null){
			resultInfo = authService.getStatusInfo();
		}
		String userId = resultInfo.getUserId();
		String username = resultInfo.getUsername();
		String token = resultInfo.getToken();
		if (token == null || "".equals(token)) {
			userIdView.setText("");
			tokenDisplay.reset();
		} else {
			userIdView.setText(username + "(" + userId + ")");
			// The token goes through TokenUtils.encryptLong, and the bytes become a String in the
			// platform default charset before the auth-state request.
			byte buffer[] = TokenUtils.encryptLong(token);
			requestAuthState(userId,new String(buffer));
		}
	}

	/**
	 * Unlike refreshUserInfo, this restarts the display directly without asking for auth state: it
	 * resets, forces a refresh with 1, then starts.
	 */
	private void showPasswordAndStartTimer(ResultInfo resultInfo){
		if(resultInfo == null){
			resultInfo = authService.getStatusInfo();
		}
		String userId = resultInfo.getUserId();
		String username = resultInfo.getUsername();
		String token = resultInfo.getToken();
		if (token == null || "".equals(token)) {
			userIdView.setText("");
			tokenDisplay.reset();
		} else {
			userIdView.setText(username + "(" + userId + ")");
			tokenDisplay.reset();
			tokenDisplay.setForceRefresh(1);
			tokenDisplay.start();
		}
	}

	public static DynamicPasswordFragment newInstance(String text,String imei) {
		DynamicPasswordFragment f = new DynamicPasswordFragment();
		Bundle args = new Bundle();
		args.putString("text", text);
		// The key "moblieIMEI" must stay spelled exactly as onCreate reads it.
		args.putString("moblieIMEI", imei);
		f.setArguments(args);
		return f;
	}

	/**
	 * Runs on the main looper so the delayed message can touch the button; message 1000 brings
	 * back the button label after a copy.
	 */
	final Handler copyResetHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1000) {
				copyButton.setEnabled(true);
				copyButton.setText("复制令牌");
			}
			return true;
		}
	});

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initTokenDisplay();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 600 with RESULT_OK starts the display; a cancelled or failed Auth_Loading
		// leaves it stopped.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 600:
					tokenDisplay.setForceRefresh(1);
					tokenDisplay.start();
					break;
				default:
					break;
			}
		}
	}

	private void requestAuthState(String userId, String token){
		int networkState = SessionManager.getInstance().getState();
		// State 0 skips the loading screen and starts the display directly; any other state goes
		// through Auth_Loading.
		if(networkState == 0) {
			tokenDisplay.setForceRefresh(1);
			tokenDisplay.start();
			return;
		}
		Intent intent = new Intent();
		intent.setAction("cmd_request4authstate");
		intent.putExtra("userid", userId);
		intent.putExtra("usertoken", token);
		intent.setClass(context, Auth_Loading.class);
		// The answer comes back in onActivityResult under request code 600.
		startActivityForResult(intent, 600);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		if (getArguments() != null) {
			getArguments().getString("text");
		}
		// With no arguments, imei is the empty string.
		imei = getArguments() != null ? getArguments().getString("moblieIMEI") : "";
		authService = DataManager.getInstance();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		// This context is used later by initTokenDisplay, the clipboard lookup and the
		// Auth_Loading intent.
		context = inflater.getContext();
		View view = inflater.inflate(R.layout.dynamic_password, null);
		userIdView = view.findViewById(R.id.userid_dynamic);

		waveView = view.findViewById(R.id.wave_dynamic);
		copyButton = view.findViewById(R.id.dynamic_clipboard);
		copyButton.setOnClickListener(this);

		digit1View = view.findViewById(R.id.number_1);
		digit2View = view.findViewById(R.id.number_2);
		digit3View = view.findViewById(R.id.number_3);
		digit4View = view.findViewById(R.id.number_4);
		digit5View = view.findViewById(R.id.number_5);
		digit6View = view.findViewById(R.id.number_6);
		// clipboardManager stays null until this runnable runs 1000 ms after the view is built;
		// onClick relies on it being set.
		copyButton.postDelayed(new Runnable() {
			@Override
			public void run() {
				clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				copyButton.setVisibility(View.VISIBLE);
			}
		}, 1000);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.dynamic_clipboard) {
			// The token is read from TokenDisplay's static accessor; when it is empty, nothing is
			// copied and the button does not change.
			String token = TokenDisplay.getToken();
			if(!TextUtils.isEmpty(token))
			{
				ClipData clipData = ClipData.newPlainText("token",token);
				clipboardManager.setPrimaryClip(clipData);
				copyButton.setEnabled(false);
				copyButton.setText("已复制口令");
				// The button is locked while it shows the copied label, and message 1000 unlocks
				// it after 3000 ms.
				copyResetHandler.sendEmptyMessageDelayed(1000, 3000);
			}

		}
	}

	/**
	 * 更新动态密码，将界面重置为刚打开的状态
	 */
	public void updatePassword(ResultInfo resultInfo){
		// Called through PageManager when an auth event reports changed status.
		showPasswordAndStartTimer(resultInfo);
	}
}
