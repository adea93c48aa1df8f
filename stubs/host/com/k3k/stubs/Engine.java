package com.k3k.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.k3k.lib.base.Helper;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Stand-in for the cocos2d-x engine, which is not rebuilt: starts the app under Robolectric as
 * Android would, then sends the requests of a file through Helper, one a line, and prints each
 * answer. Run as main(file); the tests start the app through start().
 */
@RunWith(RobolectricTestRunner.class)
public class Engine {
	public static void main(String[] args) {
		System.setProperty("requests", args[0]);
		run(Engine.class);
	}

	/** Runs the class's @Test methods under Robolectric, then exits. */
	public static void run(Class<?> program) {
		Result result = new JUnitCore().run(program);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Mounts external storage, as on a device, and launches the manifest's launcher activity
	 * (Robolectric has already created the manifest's Application).
	 */
	public static ActivityController<? extends Activity> start(Intent intent) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent != null) {
			launch.fillIn(intent, Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA);
		}
		Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(activity, launch).setup();
	}

	public static String send(String line) {
		String[] words = line.trim().split(" ", 2);
		String argument = words.length > 1 ? words[1] : "";
		switch (words[0]) {
			case "device":
				return Helper.sendDeviceRequest(argument);
			case "sdk":
				return Helper.sendSDKRequest(argument);
			case "can-device":
				return String.valueOf(Helper.canHandleDeviceRequest(argument));
			case "can-sdk":
				return String.valueOf(Helper.canHandleSDKRequest(argument));
			case "channel":
				return Helper.getChannelName();
			default:
				return "unknown request: " + line;
		}
	}

	@Test
	public void run() throws Exception {
		ActivityController<? extends Activity> controller = start(null);
		for (String line : Files.readAllLines(Paths.get(System.getProperty("requests")))) {
			if (line.trim().isEmpty()) {
				continue;
			}
			System.out.println(line + "\n  -> " + send(line));
			shadowOf(Looper.getMainLooper()).idle();
		}
		controller.pause().stop().destroy();
	}
}
