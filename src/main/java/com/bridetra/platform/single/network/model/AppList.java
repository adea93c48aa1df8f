/*
 * The server's app list as a parsed answer. AppInfo is an inner class, so each entry is created
 * through its list, as list.new AppInfo().
 */
package com.bridetra.platform.single.network.model;

import java.util.ArrayList;
import java.util.List;

/** The platform's games, as the server lists them. */
public class AppList extends ResponseData {
	public List<AppInfo> apps = new ArrayList<AppInfo>();

	public class AppInfo {
		public String packageName;
		public CharSequence label;
		public String version;
		public String versionCode;
		public String downloadUrl;
		public String downloadKey;
		public String apkMd5;
	}
}
