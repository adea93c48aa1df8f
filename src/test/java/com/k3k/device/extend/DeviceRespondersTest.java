/*
 * Checks the device responders through request lines. Each request sends a name, a type number and
 * JSON params, and the test compares the answer text. Pushed responses are read from ShadowHelper
 * once the main looper runs. Robolectric shadows fake the device facts, services, permissions and
 * broadcasts the responders read.
 */
package com.k3k.device.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.k3k.AppTest;
import com.k3k.stubs.Engine;
import com.k3k.stubs.ShadowHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

public class DeviceRespondersTest extends AppTest {
	private static String getter(int type) {
		return device("Getter", type, "{}");
	}

	private Object service(String name) {
		return controller.get().getSystemService(name);
	}

	@Test
	public void getterAnswersDeviceFacts() {
		// These overrides make the baseband and Wi-Fi interface answers, types 109 and 111, fixed
		// values the test can compare.
		ShadowSystemProperties.override("gsm.version.baseband", "M8994");
		ShadowSystemProperties.override("wifi.interface", "wlan0");
		assertEquals("1.0.0", getter(103));
		assertEquals(Build.VERSION.RELEASE, getter(105));
		assertEquals(Build.MODEL, getter(106));
		assertEquals(controller.get().getCacheDir().getAbsolutePath() + "/", getter(107));
		assertTrue(new File(getter(108)).isDirectory());
		assertEquals("M8994", getter(109));
		assertEquals("false", getter(110));
		assertEquals("wlan0", getter(111));
		// An unknown type answers "false" rather than failing.
		assertEquals("false", getter(999));
	}

	@Test
	public void getterIdentifiers() {
		// With no stored id and no "udid" param, 112 answers "false"; given one, it stores it.
		assertEquals("false", getter(112));
		assertEquals("true", device("Getter", 112, "{\"udid\": \"stored-1\"}"));
		// 101 gives the stored id while READ_PHONE_STATE is not granted, and gives the device id
		// once that permission is granted and the id is set.
		assertEquals("stored-1", getter(101));
		shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) service(Context.TELEPHONY_SERVICE)).setDeviceId("IMEI-1");
		assertEquals("IMEI-1", getter(101));
		// 102 answers a 36-character value and returns the same one on the next request.
		String uuid = getter(102);
		assertEquals(36, uuid.length());
		assertEquals(uuid, getter(102));
	}

	@Test
	public void getterPermissions() {
		Activity activity = controller.get();
		// Without READ_PHONE_STATE, 114 answers "false" and shows a dialog; the permission is
		// requested only after its positive button is clicked.
		assertEquals("false", getter(114));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals("true", getter(115));
		// 115 asks for five permissions at once.
		assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
		// 203 answers "false" until WRITE_EXTERNAL_STORAGE is granted. 204 requests that
		// permission and answers "true" at once, before any grant.
		assertEquals("false", getter(203));
		assertEquals("true", getter(204));
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertEquals("true", getter(203));
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		assertEquals("true", getter(114));
		// Once the permission is held, 114 shows no new dialog: the latest dialog is still the
		// earlier one.
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void getterInstallsApkThroughFileProvider() throws Exception {
		// With no apkfilePath, 116 answers "false".
		assertEquals("false", getter(116));
		File apk = new File(Environment.getExternalStorageDirectory(), "game.apk");
		Files.write(apk.toPath(), new byte[] {1});
		assertEquals("true", device("Getter", 116, "{\"apkfilePath\": \"" + apk + "\"}"));
		Intent install = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// At the test's default SDK level the installer gets a content uri through the app's file
		// provider, named after the package.
		assertEquals("content://com.k3k.game.fileProvider/external/game.apk", install.getData().toString());

		// before Android 7 the installer reads the file itself: the apk and its folder open, no other private file
		File folder = new File(controller.get().getFilesDir(), "download");
		File secret = new File(controller.get().getFilesDir(), "secret.txt");
		apk = new File(folder, "game.apk");
		folder.mkdirs();
		Files.write(apk.toPath(), new byte[] {1});
		Files.write(secret.toPath(), new byte[] {2});
		for (File file : new File[] {folder, apk, secret}) {
			// All three files start private, so the checks below show which ones the call opened.
			Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rwx------"));
		}
		int sdk = Build.VERSION.SDK_INT;
		// M is below Android 7. The real level is put back in finally so that later tests see it
		// even when the assertion fails.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
		try {
			assertEquals("true", device("Getter", 116, "{\"apkfilePath\": \"" + apk + "\"}"));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertEquals(Uri.fromFile(apk), shadowOf(controller.get()).getNextStartedActivity().getData());
		assertTrue(Files.getPosixFilePermissions(folder.toPath()).contains(PosixFilePermission.OTHERS_EXECUTE));
		assertTrue(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_READ));
		assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(secret.toPath())));
	}

	@Test
	public void getterTransferAccount() {
		// 200 stores transferMsg, 201 reads it back and 202 clears it to "". 200 without
		// transferMsg answers "false".
		assertEquals("true", device("Getter", 200, "{\"transferMsg\": \"账号1\"}"));
		assertEquals("账号1", getter(201));
		assertEquals("true", getter(202));
		assertEquals("", getter(201));
		assertEquals("false", getter(200));
	}

	@Test
	public void applicationLaunchInfo() throws Exception {
		// The app is restarted so that its launch intent can carry an "info" extra.
		controller.pause().stop().destroy();
		controller = Engine.start(new Intent().putExtra("info", "room=7"));
		assertEquals("room=7", device("Application", 103, "{}"));
		// A VIEW uri's query replaces the stored info; an intent with neither an extra nor a uri
		// keeps the last value.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("k3k://open?room=9")));
		assertEquals("room=9", device("Application", 103, "{}"));
		controller.newIntent(new Intent());
		assertEquals("room=9", device("Application", 103, "{}"));
		// 104 clears the stored info, after which 103 and 105 both answer "".
		assertEquals("true", device("Application", 104, "{}"));
		assertEquals("", device("Application", 103, "{}"));
		assertEquals("", device("Application", 105, "{}"));
		assertEquals("false", device("Application", 999, "{}"));
	}

	@Test
	public void applicationPackages() throws Exception {
		// 106 answers "true" for this app's own package, com.k3k.game, and "false" for com.other.
		assertEquals("true", device("Application", 106, "{\"packageName\": \"com.k3k.game\"}"));
		assertEquals("false", device("Application", 106, "{\"packageName\": \"com.other\"}"));
		// 107 starts the named package's AppActivity and passes "info" on as an extra. An unknown
		// or missing package answers "false".
		assertEquals("true", device("Application", 107, "{\"packageName\": \"com.k3k.game\", \"info\": \"room=3\"}"));
		Intent started = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals("org.cocos2dx.lua.AppActivity", started.getComponent().getClassName());
		assertEquals("room=3", started.getStringExtra("info"));
		assertEquals("false", device("Application", 107, "{\"packageName\": \"com.other\"}"));
		assertEquals("false", device("Application", 107, "{}"));
		// 108 answers a JSON object that carries the app's versionName and applicationLabel.
		JSONObject info = new JSONObject(device("Application", 108, "{}"));
		assertEquals("1.0.0", info.getString("versionName"));
		assertEquals("K3K Game", info.getString("applicationLabel"));
	}

	@Test
	public void vibrateStartsAndStops() {
		ShadowVibrator vibrator = shadowOf((Vibrator) service(Context.VIBRATOR_SERVICE));
		// 101 needs a "time"; with 300 the vibrator runs for 300 ms. Either 102 or pausing the
		// activity stops it.
		assertEquals("false", device("Vibrate", 101, "{}"));
		assertEquals("true", device("Vibrate", 101, "{\"time\": 300}"));
		assertTrue(vibrator.isVibrating());
		assertEquals(300, vibrator.getMilliseconds());
		assertEquals("true", device("Vibrate", 102, "{}"));
		assertFalse(vibrator.isVibrating());
		device("Vibrate", 101, "{\"time\": 300}");
		controller.pause();
		assertFalse(vibrator.isVibrating());
		assertEquals("false", device("Vibrate", 999, "{}"));
	}

	@Test
	public void batteryMonitorReportsPercent() {
		assertEquals("true", device("BatteryMonitor", 101, "{}"));
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45);
		// EXTRA_LEVEL 45 out of EXTRA_SCALE 50 is reported as level 90, which is 45 * 100 / 50.
		broadcast(new Intent(battery).putExtra(BatteryManager.EXTRA_SCALE, 50));
		assertTrue(lastDeviceResponse().endsWith("\"params\":{\"level\":90}}"));
		// The count is taken before an intent that lacks EXTRA_SCALE. It still matches after that
		// broadcast and after stopping, so neither adds a response.
		int count = ShadowHelper.deviceResponses.size();
		broadcast(battery);
		assertEquals("true", device("BatteryMonitor", 102, "{}"));
		broadcast(new Intent(battery).putExtra(BatteryManager.EXTRA_SCALE, 50));
		assertEquals(count, ShadowHelper.deviceResponses.size());
		assertEquals("false", device("BatteryMonitor", 999, "{}"));
	}

	@Test
	public void networkMonitorReportsTypeAndLevel() {
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		ConnectivityManager connectivity = (ConnectivityManager) service(Context.CONNECTIVITY_SERVICE);
		assertEquals("true", device("NetworkMonitor", 101, "{}"));
		shadowOf(connectivity).setActiveNetworkInfo(null);
		broadcast(change);
		assertTrue(lastDeviceResponse().contains("{\"networkType\":0,"));

		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setRssi(-60);
		shadowOf((WifiManager) service(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		// A connected Wi-Fi network with RSSI -60 is expected to report networkType 2 with
		// networkSignal 3.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		broadcast(change);
		assertTrue(lastDeviceResponse().contains("{\"networkType\":2,\"networkSignal\":3}"));

		ShadowTelephonyManager telephony = shadowOf((TelephonyManager) service(Context.TELEPHONY_SERVICE));
		// ASU 20 is a strong mobile signal: level 4, on the same 0-4 scale as Wi-Fi, and the first
		// mobile answer has it rather than the Wi-Fi level
		telephony.setSignalStrength(new SignalStrength() {
			@Override
			public int getGsmSignalStrength() {
				return 20;
			}
		});
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		broadcast(change);
		assertTrue(lastDeviceResponse().contains("{\"networkType\":5,\"networkSignal\":4}"));
		// A second connectivity broadcast must not register a new PhoneStateListener; the same one
		// stays in place.
		PhoneStateListener listener = telephony.getListener();
		broadcast(change);
		assertSame(listener, telephony.getListener());

		int count = ShadowHelper.deviceResponses.size();
		assertEquals("true", device("NetworkMonitor", 102, "{}"));
		// Stopping unregisters the phone-state listener, and later connectivity broadcasts produce
		// no response.
		assertEquals(PhoneStateListener.LISTEN_NONE, telephony.getEventFlags());
		broadcast(change);
		assertEquals(count, ShadowHelper.deviceResponses.size());
	}
}
