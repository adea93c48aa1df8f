/*
 * Read-only view of one download record. It gives the md5, the record's file size as the total
 * size, and the state, each read from the wrapped entity when asked.
 */
package com.bridetra.platform.single.gameplus.download;

import com.arialyy.aria.core.download.DownloadEntity;

/** One game's download, as GamePlusManager reads it. */
public class GPDownloadItemInput {
	private final DownloadEntity mEntity;

	public GPDownloadItemInput(DownloadEntity entity) {
		mEntity = entity;
	}

	public String getMd5() {
		return mEntity.getMd5();
	}

	public long getTotalSize() {
		return mEntity.getFileSize();
	}

	public int getState() {
		return mEntity.getState();
	}
}
