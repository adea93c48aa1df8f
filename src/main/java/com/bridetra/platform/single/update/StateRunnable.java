package com.bridetra.platform.single.update;

import java.util.ArrayList;

/** Posted on the main looper by setState: tells every registered Callback to refresh. */
class StateRunnable implements Runnable {
	private final UpdateManager mManager;

	StateRunnable(UpdateManager manager) {
		mManager = manager;
	}

	@Override
	public void run() {
		// a copy, since a callback may remove itself
		for (UpdateManager.Callback callback : new ArrayList<UpdateManager.Callback>(mManager.mCallbacks)) {
			// A callback added during this run is refreshed only on the next posting.
			callback.onRefresh();
		}
	}
}
