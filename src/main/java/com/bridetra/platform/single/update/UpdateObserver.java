/*
 * Listener for a game download's progress, its onAttach call with an activity context, and its
 * moves between the four values of State.
 */
package com.bridetra.platform.single.update;

import android.content.Context;

/** Download events of the platform's games. */
public interface UpdateObserver {
	public enum State {
		NONE, DOWNLOADING, COMPLETE, FAILED
	}

	public void onProgress(long current, long length, int progress);

	public void onAttach(Context activity);

	public void onStateChanged(State state, int taskId);
}
