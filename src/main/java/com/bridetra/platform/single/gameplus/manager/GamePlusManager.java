/*
 * Looks up a game's download record by package name and wraps it in a GPDownloadItemInput, or
 * returns null when no record has that package.
 */
package com.bridetra.platform.single.gameplus.manager;

import android.content.Context;

import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.download.DownloadRecords;
import com.bridetra.platform.single.gameplus.download.GPDownloadItemInput;

/** Finds a game's download by its package name. */
public class GamePlusManager {
	private static final GamePlusManager INSTANCE = new GamePlusManager();

	public static GamePlusManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The context is not used, so both lookups give the same result for the same package.
	 */
	public GPDownloadItemInput findDownloadItem(Context context, String packageName) {
		return getDownloadItem(packageName);
	}

	public GPDownloadItemInput getDownloadItem(String packageName) {
		DownloadEntity entity = DownloadRecords.findByPackage(packageName);
		return entity == null ? null : new GPDownloadItemInput(entity);
	}
}
