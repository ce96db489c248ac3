/*
 * Shows each non-null string of a JSON array as a toast, scheduled on the activity's UI thread.
 */
package com.pelbetix.lib.android;

import android.app.Activity;
import android.widget.Toast;

import com.pelbetix.lib.json.JSONArrayReader;

public class ToastHelper {
	public static void toastMessages(final Activity activity, final JSONArrayReader messages, final int duration) {
		if (canToast(messages)) {
			// Posting through runOnUiThread lets callers use any thread; the array is read when
			// the runnable runs.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < messages.size(); i++) {
						String message = messages.readString(i);
						if (message != null) {
							Toast.makeText(activity, message, duration).show();
						}
					}
				}
			});
		}
	}
	
	private static boolean canToast(JSONArrayReader messages) {
		return messages != null && messages.size() > 0;
	}
}
