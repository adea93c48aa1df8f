/*
 * Static entry points that pass a request name to the SDKManager or DeviceManager singleton and
 * return its string result as is. It also declares native methods for reading a string for a key
 * from a file section and for sending SDK and device responses with an ok flag.
 */
package com.k3k.lib.base;

import com.k3k.device.base.DeviceManager;
import com.k3k.sdk.base.SDKManager;

public class Helper {

	public static String getChannelName() {
		return SDKManager.getInstance().getChannelName();
	}

	public static boolean canHandleSDKRequest(String requestName) {
		return SDKManager.getInstance().canHandleRequest(requestName);
	}

	public static boolean canHandleDeviceRequest(String requestName) {
		return DeviceManager.getInstance().canHandleRequest(requestName);
	}

	public static String sendSDKRequest(String requestName) {
		return SDKManager.getInstance().handleRequest(requestName);
	}

	public static String sendDeviceRequest(String requestName) {
		return DeviceManager.getInstance().handleRequest(requestName);
	}

	/**
	 * These bodies come from native code; calling one before its library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	public static native String nativeGetStringForKey(String fileName, String section, String key);
	public static native void nativeSendSDKResponse(String responseName, boolean isOK);
	public static native void nativeSendDeviceResponse(String responseName, boolean isOK);
}
