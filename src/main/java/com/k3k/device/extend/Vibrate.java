/*
 * Starts and cancels device vibration on request. Code 101 reads a duration in milliseconds from
 * the "time" parameter and vibrates for it, code 102 cancels, and any other code returns "false".
 * start also returns "false" when the parameter is missing or not a number, or when the device
 * reports no vibrator. onPause and onDestroy both run stop, so any vibration is cancelled when the
 * host pauses.
 */
package com.k3k.device.extend;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;

import com.k3k.lib.responder.Responder;

import org.json.JSONException;
import org.json.JSONObject;

public class Vibrate extends Responder {
	private static final String RESPONDER_NAME = "Vibrate";
	private static final String KEY_TIME = "time";
	private static final int REQUEST_TYPE_START = 101;
	private static final int REQUEST_TYPE_STOP = 102;

	@Override
	public void onPause() {
		stop();
	}

	@Override
	public void onDestroy() {
		stop();
	}

	@Override
	protected String getName() {
		return RESPONDER_NAME;
	}

	@Override
	public String handleRequest(int type, JSONObject parameters) {
		switch (type) {
		case REQUEST_TYPE_START:
			return start(parameters);

		case REQUEST_TYPE_STOP:
			return stop();
		}

		return "false";
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private String start(JSONObject parameters) {
		long time;
		try {
			time = parameters.getLong(KEY_TIME);
		} catch (JSONException e) {
			return "false";
		}

		Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		// hasVibrator exists only from API 11, so older devices skip the check and vibrate
		// directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !vibrator.hasVibrator()) {
			return "false";
		}

		vibrator.vibrate(time);

		return "true";
	}

	private String stop() {
		Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		// Runs without checking whether a vibration is active, which lets pause and destroy call
		// it unconditionally.
		vibrator.cancel();

		return "true";
	}

}
