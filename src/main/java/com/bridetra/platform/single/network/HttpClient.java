/*
 * Each sendRequest call starts its own thread, posts the JSON body, joins the answer's lines with
 * newlines and parses them into an AppList. The listener hears back on that worker thread, not the
 * caller's, with the caller's tag and a task id. Task ids come from one counter per process and
 * start at 1.
 */
package com.bridetra.platform.single.network;

import com.bridetra.platform.single.network.model.AppList;
import com.k3k.lib.http.HttpUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts a request to the platform server away from the calling thread and hands the answer, an
 * app list, to the listener.
 */
public class HttpClient {
	/**
	 * Error codes the listener can tell apart: 1 when the post itself throws, 2 when the answer is
	 * not the expected JSON.
	 */
	private static final int ERROR_NETWORK = 1;
	private static final int ERROR_DATA = 2;
	private static final HttpClient INSTANCE = new HttpClient();

	private final AtomicInteger mTaskID = new AtomicInteger();

	public static HttpClient getInstance() {
		return INSTANCE;
	}

	public void sendRequest(final String url, final int tag, final String json,
			final ResponseListener listener) {
		final int taskID = mTaskID.incrementAndGet();
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<String> lines;
				try {
					lines = HttpUtils.URLStringPost(url, json);
				} catch (Exception e) {
					listener.onError(tag, taskID, ERROR_NETWORK, e.toString());
					return;
				}
				AppList list;
				try {
					list = parse(String.join("\n", lines));
				} catch (Exception e) {
					listener.onError(tag, taskID, ERROR_DATA, e.toString());
					return;
				}
				listener.onResult(tag, list, taskID);
			}
		}).start();
	}

	/**
	 * Only "pkgname" is required in each entry. A missing "apps" array or pkgname fails the whole
	 * parse, while any other missing field becomes null.
	 */
	private static AppList parse(String answer) throws Exception {
		AppList list = new AppList();
		JSONArray apps = new JSONObject(answer).getJSONArray("apps");
		for (int i = 0; i < apps.length(); i++) {
			JSONObject app = apps.getJSONObject(i);
			AppList.AppInfo info = list.new AppInfo();
			info.packageName = app.getString("pkgname");
			info.label = app.optString("label", null);
			info.version = app.optString("version", null);
			info.versionCode = app.optString("versionint", null);
			info.downloadUrl = app.optString("downloadUrl", null);
			info.downloadKey = app.optString("downloadKey", null);
			info.apkMd5 = app.optString("apkMd5", null);
			list.apps.add(info);
		}
		return list;
	}
}
