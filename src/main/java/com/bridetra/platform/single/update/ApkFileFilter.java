package com.bridetra.platform.single.update;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

/** Adds each .apk file of the download folder to the list. */
class ApkFileFilter implements FileFilter {
	private final List<File> mList;

	ApkFileFilter(UpdateManager manager, File dir, List<File> list) {
		mList = list;
	}

	@Override
	public boolean accept(File file) {
		// Collects while filtering, so the list matches what listFiles returns; folders are
		// skipped and ".apk" is matched case-sensitively.
		boolean apk = file.isFile() && file.getName().endsWith(".apk");
		if (apk) {
			mList.add(file);
		}
		return apk;
	}
}
