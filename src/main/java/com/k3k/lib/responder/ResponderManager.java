package com.k3k.lib.responder;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the responders that getResponderList names, routes each request to the responder of that
 * name and passes the activity's lifecycle on to all of them.
 */
public abstract class ResponderManager {
	private static final String TAG = "ResponderManager";

	/**
	 * Replaced, not cleared, in onCreate, so responders of a previous activity get no further
	 * events from here.
	 */
	private ArrayList<Responder> mResponders = new ArrayList<Responder>();

	protected abstract ArrayList<String> getResponderList();

	public abstract void sendResponse(String response);

	/**
	 * A new activity gets new responders; a class that does not load is logged and skipped.
	 */
	public void onCreate(Activity context) {
		mResponders = new ArrayList<Responder>();
		ArrayList<String> list = getResponderList();
		// No list means no responders, so every request answers "false".
		if (list == null) {
			return;
		}
		for (String className : list) {
			try {
				// Each class needs a no-argument constructor; a class that is not a Responder
				// fails the cast and is skipped too.
				Responder responder = (Responder) Class.forName(className).getDeclaredConstructor().newInstance();
				// Set before onCreate, so the responder can use its activity and send responses
				// from there.
				responder.mContext = context;
				responder.mManager = this;
				mResponders.add(responder);
				responder.onCreate();
			} catch (ReflectiveOperationException | ClassCastException e) {
				Log.e(TAG, "Failed to load responder, name = " + className);
			}
		}
	}

	public void onResume() {
		for (Responder responder : mResponders) {
			responder.onResume();
		}
	}

	public void onPause() {
		for (Responder responder : mResponders) {
			responder.onPause();
		}
	}

	public void onNewIntent(Intent intent) {
		for (Responder responder : mResponders) {
			responder.onNewIntent(intent);
		}
	}

	public void onDestroy() {
		for (Responder responder : mResponders) {
			responder.onDestroy();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (Responder responder : mResponders) {
			responder.onActivityResult(requestCode, resultCode, data);
		}
	}

	public boolean canHandleRequest(String name) {
		return findResponder(name) != null;
	}

	/**
	 * Takes {"name": ..., "type": n, "params": {...}}; an unknown name or a text that is not such
	 * JSON answers "false".
	 */
	public String handleRequest(String request) {
		try {
			JSONObject json = new JSONObject(request);
			Responder responder = findResponder(json.getString("name"));
			if (responder != null) {
				// Missing params become an empty object, so responders never get null; a missing
				// "name" or "type" answers "false".
				JSONObject params = json.optJSONObject("params");
				// The responder's own answer is returned as it is.
				return responder.handleRequest(json.getInt("type"), params == null ? new JSONObject() : params);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Bad request: " + request);
		}
		return "false";
	}

	private Responder findResponder(String name) {
		for (Responder responder : mResponders) {
			// The first match wins, in the order of getResponderList.
			if (responder.getName().equals(name)) {
				return responder;
			}
		}
		return null;
	}
}
