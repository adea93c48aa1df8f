package com.bridetra.platform.single.config;

import org.json.JSONArray;

/**
 * One instance for the whole process; whatever sets whiteListConfig is seen by every later reader.
 */
public class ConfigManager {
	private static final ConfigManager INSTANCE = new ConfigManager();

	/** The games the platform's configuration white-lists; null until it sets them. */
	public JSONArray whiteListConfig = null;

	public static ConfigManager getInstance() {
		return INSTANCE;
	}
}
