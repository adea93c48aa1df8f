/*
 * Passes every activity callback to DeviceManager first and SDKManager second.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.k3k.device.base.DeviceManager;
import com.k3k.lib.base.Utils;
import com.k3k.sdk.base.SDKManager;

public class AppActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Utils first: SDKManager reads its assets through it
		Utils.init(this);
		DeviceManager.getInstance().onCreate(this);
		SDKManager.getInstance().onCreate(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		DeviceManager.getInstance().onResume();
		SDKManager.getInstance().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		DeviceManager.getInstance().onPause();
		SDKManager.getInstance().onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		DeviceManager.getInstance().onNewIntent(intent);
		SDKManager.getInstance().onNewIntent(intent);
	}

	/**
	 * Both managers receive every result whatever its request code, so each has to filter on its
	 * own codes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		DeviceManager.getInstance().onActivityResult(requestCode, resultCode, data);
		SDKManager.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Here both managers are told before super.onDestroy, while every other callback calls super
	 * first. This way the managers tear down before the activity's own destroy step runs.
	 */
	@Override
	protected void onDestroy() {
		DeviceManager.getInstance().onDestroy();
		SDKManager.getInstance().onDestroy();
		super.onDestroy();
	}
}
