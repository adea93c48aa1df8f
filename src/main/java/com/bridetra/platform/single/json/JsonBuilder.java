package com.bridetra.platform.single.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Bodies of the platform server's requests. */
public class JsonBuilder {
	private static final JsonBuilder INSTANCE = new JsonBuilder();

	public static JsonBuilder getInstance() {
		return INSTANCE;
	}

	/** {"configList": [...]}: the games the platform's configuration names, none for all. */
	public String buildWhiteListParams(JSONArray configList) {
		// A null array leaves the key out, so the body is then {}.
		return build("configList", configList);
	}

	/** {"apps": [{"pkgname", "version", "versionint", "apkMd5"}, ...]} */
	public String buildVersionUpdateParams(JSONArray apps) {
		return build("apps", apps);
	}

	private String build(String key, JSONArray array) {
		try {
			return new JSONObject().put(key, array).toString();
		} catch (JSONException e) {
			// The same body as a request with no array.
			return "{}";
		}
	}
}
