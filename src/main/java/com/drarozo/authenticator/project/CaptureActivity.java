/*
 * Scanning screen that opens the camera onto a preview surface, starts CaptureHandler for
 * decoding, and returns the decoded text through handleDecode. hasSurface tracks the surface
 * lifecycle. onResume opens the camera at once if the surface exists, or waits for surfaceCreated.
 * onPause quits the handler and closes the camera driver, so each resume opens it again.
 */
package com.drarozo.authenticator.project;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.drarozo.authenticator.R;
import com.drarozo.authenticator.qrcode.camera.CameraManager;
import com.drarozo.authenticator.qrcode.capture.CaptureHandler;
import com.drarozo.authenticator.qrcode.capture.InactivityTimer;
import com.drarozo.authenticator.scan.view.ViewfinderView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.Vector;

/**
 * This activity opens the camera and draws a viewfinder to help the user place the barcode correctly.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback {
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed; it decides whether onResume can open
	 * the camera immediately.
	 */
	private boolean hasSurface;
	private InactivityTimer inactivityTimer;
	private ViewfinderView viewfinderView;
	private CaptureHandler captureHandler;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;

	public void drawViewfinder() {
		viewfinderView.clearResult();
	}

	/**
	 * Null while paused or when opening the camera failed.
	 */
	public Handler getHandler() {
		return captureHandler;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	/**
	 * Resets the inactivity timer and returns the decoded text to the caller as the "code" extra
	 * with result code 101.
	 */
	public void handleDecode(Result rawResult, Bitmap barcode) {
		inactivityTimer.onActivity();
		setResult(101, new Intent().putExtra("code", rawResult.getText()));
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan);

		// Must run before CameraManager.get is used in onResume and onPause.
		CameraManager.init(this);
		viewfinderView = findViewById(R.id.viewfinder_view);

		TextView txtResult = findViewById(R.id.txtResult);
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (captureHandler != null) {
			captureHandler.quit();
			captureHandler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceView surfaceView = findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			// The surface is not ready yet, so camera setup is left to surfaceCreated.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		// Both are reset on every resume before the handler is built with them.
		decodeFormats = null;
		characterSet = null;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		audioService.getRingerMode();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against opening the camera twice if onResume already did it.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;

	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		// If the camera fails to open, setup stops quietly and captureHandler stays null, so no
		// decoding starts.
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		// onPause nulls the handler, so a new one is created once per resume.
		if (captureHandler == null) {
			captureHandler = new CaptureHandler(this, decodeFormats, characterSet);
		}
	}
}
