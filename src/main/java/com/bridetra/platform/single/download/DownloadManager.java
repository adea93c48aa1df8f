package com.bridetra.platform.single.download;

import android.os.Bundle;

import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.download.DownloadRecords;
import com.bridetra.platform.single.update.UpdateObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The platform's downloads, as the Aria download library records them. */
public class DownloadManager {
	/**
	 * Copy-on-write, so observers may register while resetDownload is notifying; each notification
	 * walks a snapshot.
	 */
	private static final List<UpdateObserver> sObservers = new CopyOnWriteArrayList<UpdateObserver>();

	public static void registerCallback(UpdateObserver observer) {
		sObservers.add(observer);
	}

	public static DownloadEntity getDownloadEntity(String key) {
		return DownloadRecords.get(key);
	}

	/**
	 * Puts the record's "state" and "percent" into the bundle; false when there is no record.
	 */
	public static boolean getDownloadState(String dir, String key, Bundle bundle) {
		DownloadEntity entity = DownloadRecords.get(key);
		if (entity == null) {
			return false;
		}
		bundle.putInt("state", entity.getState());
		// Percent of the record, e.g. 512 of 1024 bytes gives 50; a size of 0 or less gives 0
		// instead of dividing by zero.
		bundle.putInt("percent", entity.getFileSize() > 0 ? (int) (entity.getCurrentProgress() * 100 / entity.getFileSize()) : 0);
		return true;
	}

	/** Drops the record, so the download starts again, and tells the observers. */
	public static void resetDownload(String key) {
		DownloadRecords.remove(key);
		for (UpdateObserver observer : sObservers) {
			// Every observer gets NONE with task id 0, whichever download was reset.
			observer.onStateChanged(UpdateObserver.State.NONE, 0);
		}
	}
}
