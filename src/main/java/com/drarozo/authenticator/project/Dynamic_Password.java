/*
 * Shows a six-digit one-time code as digit images, plus a date-and-time line that updates live. A
 * Timer started in onCreate posts message 200 to mainHandler about once a second. The handler runs
 * on the main thread and refreshes the clock text on every tick. When the epoch second count is a
 * multiple of 30, it also fetches a code from TokenDisplay, pads it to six characters and maps
 * each digit to a drawable. onDestroy cancels the timer.
 */
package com.drarozo.authenticator.project;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarozo.authenticator.R;
import com.drarozo.authenticator.data.DigitImages;
import com.drarozo.authenticator.token.TokenDisplay;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Dynamic_Password extends Activity
{

	private ImageView number_1;
	private ImageView number_2;
	private ImageView number_3;
	private ImageView number_4;
	private ImageView number_5;
	private ImageView number_6;
	private String otpcode;

	private TextView time;
	/**
	 * Date part of the clock text, formatted once in onCreate and reused by every tick.
	 */
	private String date;
	SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");// 定义格式，不显示毫秒
	/**
	 * Seconds elapsed in the current 30-second window, 0 to 29.
	 */
	private long joinTime;
	private Timer timer;
	private final String serverK = "YOUR_SERVER_KEY";
	// 主界面更新
	final Handler mainHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case 200:
				Calendar cal = Calendar.getInstance();
				long curTime = cal.getTimeInMillis();
				// Example: at 1,000,045,000 ms, curTime/1000 is 1,000,045, which modulo 30 gives
				// 25, so the digits are not refreshed on this tick.
				joinTime = (curTime / 1000) % 30;

				if (joinTime == 0 || joinTime == 30)
				{
					otpcode = TokenDisplay.getToken();
					// Left-pads shorter codes with zeros so the six substring calls below each
					// find a character; "4321" becomes "004321".
					for (int isa = otpcode.length(); isa < 6; isa++)
					{
						otpcode = "0" + otpcode;
					}
					//更新显示6位数字
					number_1.setImageDrawable(getResources()
							.getDrawable(DigitImages.IDS[Integer.valueOf(otpcode.substring(0, 1))]));
					// Each character is parsed to a value from 0 to 9, which indexes
					// DigitImages.IDS to pick that digit's drawable.
					number_2.setImageDrawable(getResources()
							.getDrawable(DigitImages.IDS[Integer.valueOf(otpcode.substring(1, 2))]));
					number_3.setImageDrawable(getResources()
							.getDrawable(DigitImages.IDS[Integer.valueOf(otpcode.substring(2, 3))]));
					number_4.setImageDrawable(getResources()
							.getDrawable(DigitImages.IDS[Integer.valueOf(otpcode.substring(3, 4))]));
					number_5.setImageDrawable(getResources()
							.getDrawable(DigitImages.IDS[Integer.valueOf(otpcode.substring(4, 5))]));
					number_6.setImageDrawable(getResources()
							.getDrawable(DigitImages.IDS[Integer.valueOf(otpcode.substring(5, 6))]));

				}
				// Runs on every tick, so the clock moves each second even while the code stays the
				// same.
				time.setText(date + " " + formatter.format(cal.getTime()));
				break;
			default:
				break;
			}
		}
	};

	private class CountDownTask extends TimerTask
	{
		@Override
		public void run()
		{
			// Runs on the Timer's background thread; the message hands the view updates to
			// mainHandler on the main thread.
			mainHandler.sendEmptyMessage(200);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dynamic_password);
		number_1 = findViewById(R.id.number_1);
		number_2 = findViewById(R.id.number_2);
		number_3 = findViewById(R.id.number_3);
		number_4 = findViewById(R.id.number_4);
		number_5 = findViewById(R.id.number_5);
		number_6 = findViewById(R.id.number_6);
		time = findViewById(R.id.time_dynamic);
		SimpleDateFormat dataFormatter = new SimpleDateFormat("yyyy-MM-dd"); // yyyy-MM-dd
																				// HH:mm:ss也可定义时间格式
		Date curtime = new Date(System.currentTimeMillis());
		date = dataFormatter.format(curtime);
		timer = new Timer();
		// First tick after 100 ms, then every second, until the screen is destroyed.
		timer.schedule(new CountDownTask(), 100, 1000);

	}

	@Override
	protected void onDestroy()
	{
		// Stops further ticks from being scheduled once the activity is being destroyed.
		timer.cancel();
		super.onDestroy();
	}
}
