package com.arialyy.aria.core.download;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Aria download library's store of download records, kept in memory. Only a
 * test's own call adds a record, as Aria's downloader would.
 */
public class DownloadRecords {
	private static final Map<String, DownloadEntity> RECORDS = new LinkedHashMap<String, DownloadEntity>();

	public static synchronized void add(DownloadEntity entity) {
		RECORDS.put(entity.getKey(), entity);
	}

	public static synchronized DownloadEntity get(String key) {
		return RECORDS.get(key);
	}

	public static synchronized DownloadEntity findByPackage(String packageName) {
		for (DownloadEntity entity : RECORDS.values()) {
			if (entity.getPackageName().equals(packageName)) {
				return entity;
			}
		}
		return null;
	}

	public static synchronized void remove(String key) {
		RECORDS.remove(key);
	}
}
