/*
 * Builds one lazily created manager that reads the channel name from k3k_sdk/sdk_info.json when
 * constructed. When the base manager asks for responders, it reads their class names from
 * k3k_sdk/sdk_list.json. Responses go to native code through Helper, and getConfig reads native
 * config strings.
 */
package com.k3k.sdk.base;

import com.k3k.lib.base.Helper;
import com.k3k.lib.base.Utils;
import com.k3k.lib.responder.ResponderManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SDKManager extends ResponderManager {
	private final String SDK_JSON_FILE_PATH = "k3k_sdk/sdk_list.json";
	private final String SDK_JSON_INFO_PATH = "k3k_sdk/sdk_info.json";
	private String mChannelName = "";
	/**
	 * The holder idiom delays construction, and so the info-file read, until the first getInstance
	 * call, and class initialization runs it once.
	 */
	private static class LazyHolder {    
		private static final SDKManager INSTANCE = new SDKManager();    
	}    
	private SDKManager() {
		initSDKInfo();
	}
	public static SDKManager getInstance() {
		return LazyHolder.INSTANCE;
	}

	public String getChannelName(){
		return mChannelName;
	}

	@Override
	protected ArrayList<String> getResponderList() {
		byte[] buffer = Utils.readFile(SDK_JSON_FILE_PATH);
		if (buffer == null) { // no such file.
			return null;
		}
		try {
			String jsonString = new String(buffer);
			JSONArray jsonArray = new JSONArray(jsonString);
			ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i < jsonArray.length(); i++) {
				String classString = jsonArray.getString(i);
				list.add(classString);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void sendResponse(String response) {
		Helper.nativeSendSDKResponse(response, false);
	}
	private boolean initSDKInfo(){
		byte[] buffer = Utils.readFile(SDK_JSON_INFO_PATH);
        if (buffer == null) { // no such file.
        	return false;
        }
        try {
			String jsonString = new String(buffer);
			JSONObject jsonObject = new JSONObject(jsonString);
			// A missing key throws, so mChannelName stays "", and the constructor ignores the
			// returned boolean.
			mChannelName = jsonObject.getString("ChannelName");
        } catch (Exception e) {
        	e.printStackTrace();
        	return false;
        }
        return true;
	}
	public static String getConfig(String fileName, String section, String key) throws RuntimeException{
		String value = Helper.nativeGetStringForKey(fileName, section, key);
		// A null or empty native value counts as absent and throws unchecked with no message.
		if (value == null || value.isEmpty()) {
			throw new RuntimeException();
		}
		return value;
	}
	
}
