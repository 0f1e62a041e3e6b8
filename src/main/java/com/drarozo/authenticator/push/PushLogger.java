package com.drarozo.authenticator.push;

import android.util.Log;

import java.util.List;

/**
 * 处理推送数据。
 *
 */
public class PushLogger {

	/**
	 * Handle push data.
	 *
	 * @param pushType the push type
	 * @param callback the callback
	 * @param code the code
	 * @param items the items
	 * @param binaryData the binary data
	 */
	public static void logPushData(String pushType, BaseCallback callback, int code, List<String> items, byte[] binaryData) {
		// Only the type "PUSH" is handled. A callback that is not a FullCallback makes the cast
		// throw ClassCastException.
		if ("PUSH".equals(pushType)) {
			final FullCallback cbm = (FullCallback) callback;

			if (cbm != null) {
				if (code == 201) {
					try {
						// For code 201, the first item must parse as an integer. A parse failure
						// or an empty list is caught and the items are printed.
						int recvnum = Integer.valueOf(items.get(0));
					} catch (Exception e) {
						System.err.println("ServciePushDataAction==data====:"+ items.toString());
						e.printStackTrace();
					}
				}
			} else {
				Log.e("ServicePushDataEnum", "没有获得:CallBackRoomMessages cbm == null");
			}
		}
	}

}
