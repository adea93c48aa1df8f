/*
 * Passes each download event, with its arguments unchanged, to the same-named method of the
 * UpdateManager given at construction. It holds no state of its own beyond that manager.
 */
package com.bridetra.platform.single.update;

import android.content.Context;

/** Registered with DownloadManager; hands every download event on to the UpdateManager. */
class InitCallback implements UpdateObserver {
	private final UpdateManager mManager;

	InitCallback(UpdateManager manager) {
		mManager = manager;
	}

	@Override
	public void onProgress(long current, long length, int progress) {
		mManager.onProgress(current, length, progress);
	}

	@Override
	public void onAttach(Context activity) {
		mManager.onAttach(activity);
	}

	@Override
	public void onStateChanged(State state, int taskId) {
		mManager.onStateChanged(state, taskId);
	}
}
