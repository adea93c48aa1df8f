/*
 * Base for tests that start the app through Engine and send it "device" request lines. Each
 * request idles the main looper afterwards, so posted responses are in ShadowHelper's lists before
 * the test reads them.
 */
package com.k3k;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.k3k.stubs.Engine;
import com.k3k.stubs.ShadowHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the engine stand-in does, and sends requests through Helper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ActivityController<? extends Activity> controller;

	@Before
	public void startApp() throws Exception {
		// The response lists are static, so they are cleared before each start; otherwise a
		// previous test's responses would be counted.
		ShadowHelper.deviceResponses.clear();
		ShadowHelper.sdkResponses.clear();
		// A null intent starts the app without launch extras; a subclass can restart it with its
		// own.
		controller = Engine.start(null);
	}

	@After
	public void stopApp() {
		controller.pause().stop().destroy();
	}

	protected static String send(String line) {
		String answer = Engine.send(line);
		idle();
		return answer;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void broadcast(Intent intent) {
		controller.get().sendBroadcast(intent);
		idle();
	}

	protected static String device(String name, int type, String params) {
		// params goes into the line unquoted, so it must be JSON object text such as "{}".
		return send("device {\"name\": \"" + name + "\", \"type\": " + type + ", \"params\": " + params + "}");
	}

	protected static String lastDeviceResponse() {
		// Throws when no device response has arrived yet.
		return ShadowHelper.deviceResponses.get(ShadowHelper.deviceResponses.size() - 1);
	}
}
