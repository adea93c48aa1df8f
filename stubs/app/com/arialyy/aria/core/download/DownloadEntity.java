package com.arialyy.aria.core.download;

/**
 * Stand-in for a download record of the Aria download library, which is not served here: what the
 * platform's download managers read of one download.
 */
public class DownloadEntity {
	private final String mKey;
	private final String mPackageName;
	private final String mMd5;
	private final int mState;
	private final long mCurrentProgress;
	private final long mFileSize;

	public DownloadEntity(String key, String packageName, String md5, int state, long currentProgress, long fileSize) {
		mKey = key;
		mPackageName = packageName;
		mMd5 = md5;
		mState = state;
		mCurrentProgress = currentProgress;
		mFileSize = fileSize;
	}

	public String getKey() {
		return mKey;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getMd5() {
		return mMd5;
	}

	/** 1: complete, 5: failed */
	public int getState() {
		return mState;
	}

	public long getCurrentProgress() {
		return mCurrentProgress;
	}

	public long getFileSize() {
		return mFileSize;
	}
}
