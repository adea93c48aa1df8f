package com.k3k.lib.responder;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One named handler of the engine's requests. ResponderManager creates it by class name, gives it
 * the activity and passes the activity's lifecycle on to it.
 */
public abstract class Responder {
	private static final String TAG = "Responder";

	/**
	 * Both are set by ResponderManager before onCreate and are null until then; mManager is
	 * package-private so only the manager sets it.
	 */
	protected Activity mContext = null;
	ResponderManager mManager = null;

	/**
	 * Must match the "name" of requests; when two responders share a name only the first loaded
	 * gets them.
	 */
	protected abstract String getName();

	public abstract String handleRequest(int type, JSONObject params);

	public void onCreate() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onNewIntent(Intent intent) {
	}

	public void onDestroy() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Sends {"name", "type", "result", "params"} to the engine through the manager; keys and
	 * values pair up by index.
	 */
	protected void sendResponse(int type, String result, String[] keys, Object[] values) {
		// A null keys array sends empty params; values must be at least as long as keys.
		try {
			JSONObject params = new JSONObject();
			if (keys != null) {
				for (int i = 0; i < keys.length; i++) {
					params.put(keys[i], values[i]);
				}
			}
			JSONObject response = new JSONObject();
			response.put("name", getName());
			response.put("type", type);
			response.put("result", result);
			response.put("params", params);
			mManager.sendResponse(response.toString());
		} catch (JSONException e) {
			// A response that fails to build is only logged, and the engine gets nothing.
			Log.e(TAG, "Failed to build response, name = " + getName());
		}
	}
}
