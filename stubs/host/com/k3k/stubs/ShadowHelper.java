package com.k3k.stubs;

import com.k3k.lib.base.Helper;
import com.k3k.lib.base.Utils;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's native side of Helper (C++ in the cocos2d-x engine, not rebuilt):
 * prints and keeps every response, and reads values from INI-style files.
 */
@Implements(Helper.class)
public class ShadowHelper {
	public static final List<String> deviceResponses = new ArrayList<String>();
	public static final List<String> sdkResponses = new ArrayList<String>();

	/**
	 * The value of key under [section] of the file (an assets path or an absolute one), or null.
	 */
	@Implementation
	protected static String nativeGetStringForKey(String fileName, String section, String key) {
		byte[] buffer = Utils.readFile(fileName);
		if (buffer == null) {
			return null;
		}
		String current = null;
		for (String line : new String(buffer).split("\r?\n")) {
			line = line.trim();
			int equals = line.indexOf('=');
			if (line.startsWith("[") && line.endsWith("]")) {
				current = line.substring(1, line.length() - 1).trim();
			} else if (section.equals(current) && equals > 0 && line.substring(0, equals).trim().equals(key)) {
				return line.substring(equals + 1).trim();
			}
		}
		return null;
	}

	@Implementation
	protected static void nativeSendSDKResponse(String responseName, boolean isOK) {
		System.out.println("sdk response: " + responseName);
		sdkResponses.add(responseName);
	}

	/**
	 * This stub drops isOK and records only the response name, while the engine's native method is
	 * passed both.
	 */
	@Implementation
	protected static void nativeSendDeviceResponse(String responseName, boolean isOK) {
		System.out.println("device response: " + responseName);
		deviceResponses.add(responseName);
	}
}
