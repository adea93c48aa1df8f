/*
 * Drives the running app through engine-style request lines and checks the answers: routing of
 * device and SDK requests, the channel SDK's refusals, ini config lookup, lifecycle notices to the
 * engine and the crash handler's report. It relies on the activity the base test has already
 * launched.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.k3k.AppTest;
import com.k3k.device.extend.LxCrashHandler;
import com.k3k.lib.base.Utils;
import com.k3k.sdk.base.SDKManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppActivityTest extends AppTest {
	@Test
	public void deviceRequestsReachTheirResponder() {
		// An unknown responder and unparseable JSON both answer "false" instead of throwing.
		assertEquals("35", send("device {\"name\": \"Getter\", \"type\": 104}"));
		assertEquals("false", send("device {\"name\": \"Nobody\", \"type\": 104}"));
		assertEquals("false", send("device not json"));
	}

	@Test
	public void canHandleOnlyLoadedResponders() {
		// Device and SDK handlers are looked up separately, so ChannelSDK is known only as an SDK.
		assertEquals("true", send("can-device NetworkMonitor"));
		assertEquals("false", send("can-device ChannelSDK"));
		assertEquals("true", send("can-sdk ChannelSDK"));
	}

	@Test
	public void channelSDKRefusesSignInAndPay() {
		// ChannelSDK gives only its name, so sign-in (type 1) and pay (type 4) keep the base
		// class's "false".
		assertEquals("false", send("sdk {\"name\": \"ChannelSDK\", \"type\": 1}"));
		assertEquals("false", send("sdk {\"name\": \"ChannelSDK\", \"type\": 4, \"params\": {\"price\": 6}}"));
		assertEquals("standalone", send("channel"));
	}

	@Test
	public void getConfigReadsTheSectionsKey() throws Exception {
		File ini = File.createTempFile("config", ".ini");
		Files.write(ini.toPath(), "[a]\nurl = other\n[server]\nurl = http://host\n".getBytes());
		assertEquals("http://host", SDKManager.getConfig(ini.getAbsolutePath(), "server", "url"));
		try {
			SDKManager.getConfig(ini.getAbsolutePath(), "server", "port");
			throw new AssertionError("no exception");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void pauseTellsTheEngine() {
		controller.pause();
		// Pausing sends the engine an Application request of type 102, and resuming sends type
		// 101.
		assertTrue(lastDeviceResponse().contains("\"name\":\"Application\",\"type\":102"));
		controller.resume();
		assertTrue(lastDeviceResponse().contains("\"type\":101"));
	}

	@Test
	public void crashHandlerWritesReportAndHandsOn() {
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof LxCrashHandler);
		List<Throwable> handedOn = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
		// Re-initialising after installing the recording handler makes the crash handler hand
		// exceptions on to it.
		LxCrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
		IllegalStateException crash = new IllegalStateException("boom");
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		// The earlier handler is restored before any assertion, so a failure cannot leave the
		// recorder installed for later tests.
		Thread.setDefaultUncaughtExceptionHandler(previous);

		assertSame(crash, handedOn.get(0));
		File[] reports = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash").listFiles();
		// Reads the last report listed in the crash folder under the app's files directory.
		String report = new String(Utils.readFile(reports[reports.length - 1].getAbsolutePath()));
		assertTrue(report.contains("version: 1.0.0") && report.contains("boom"));
	}
}
