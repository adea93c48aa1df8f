/*
 * When the app process starts, installs the crash handler, passing it the application-wide context
 * rather than an activity.
 */
package org.cocos2dx.lua;

import android.app.Application;

import com.k3k.device.extend.LxCrashHandler;

public class AppApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		//注册崩溃处理
		LxCrashHandler crashHandler = LxCrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
	}
}
