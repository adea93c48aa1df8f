/*
 * Thin wrapper over Log.d that fixes the tag; each getLogger call builds a new instance.
 */
package com.bridetra.platform.single.util;

import android.util.Log;

public class Logger {
	private final String mTag;

	private Logger(String tag) {
		mTag = tag;
	}

	public static Logger getLogger(String tag) {
		return new Logger(tag);
	}

	public void debug(String message) {
		Log.d(mTag, message);
	}
}
