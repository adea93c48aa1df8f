/*
 * Drives the UpdateManager singleton against PlatformServer under Robolectric: full checks, an
 * empty white list, failing requests, installs and removals, APK files on external storage, and
 * refreshes on the main looper. The singleton, DownloadRecords and ConfigManager keep state across
 * tests, so tests remove the records and callbacks they add.
 */
package com.bridetra.platform.single.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.download.DownloadRecords;
import com.bridetra.platform.single.config.ConfigManager;
import com.bridetra.platform.single.download.DownloadManager;
import com.bridetra.platform.single.network.model.AppList;
import com.bridetra.platform.single.util.Constants;
import com.k3k.stubs.PlatformServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
	private static final String KEY = "https://sdk.example/apk/";
	private final Context context = RuntimeEnvironment.getApplication();
	private final UpdateManager manager = UpdateManager.getInstance();
	/**
	 * One permit is released per listener call. check waits up to 20 seconds for one, and a bare
	 * tryAcquire tells, without waiting, whether a call happened.
	 */
	private final Semaphore told = new Semaphore(0);

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The listener is set again before each test because one test clears it on the shared
		// singleton.
		manager.setListener(() -> told.release());
		PlatformServer.requests.clear();
		PlatformServer.start();
	}

	@After
	public void tearDown() {
		PlatformServer.stop();
		// ConfigManager is a singleton too, so a white-list config set by one test would otherwise
		// reach the next.
		ConfigManager.getInstance().whiteListConfig = null;
	}

	/**
	 * Returns sState as it stands once the listener has fired; the assertion fails if no call
	 * comes within 20 seconds.
	 */
	private int check(Runnable request) throws Exception {
		request.run();
		assertTrue(told.tryAcquire(20, TimeUnit.SECONDS));
		return UpdateManager.sState;
	}

	private static String names(AppList list) {
		StringBuilder names = new StringBuilder();
		for (AppList.AppInfo app : list.apps) {
			names.append(app.packageName).append(' ');
		}
		return names.toString().trim();
	}

	@Test
	public void checkCompletesWithTheWhiteList() throws Exception {
		// The puzzle record is expected to be gone after the check and the racing one kept. The
		// test removes the racing record itself because DownloadRecords outlives the test.
		DownloadRecords.add(new DownloadEntity(KEY + "com.k3k.puzzle.apk", "com.k3k.puzzle", "m1", 5, 10, 100));
		DownloadRecords.add(new DownloadEntity(KEY + "com.k3k.racing.apk", "com.k3k.racing", "m2", 1, 100, 100));
		assertEquals(UpdateManager.STATE_COMPLETE, check(() -> manager.init(context)));
		assertEquals("[/standalone/gameWhiteList, /standalone/gameVersionUpdate]", PlatformServer.requests.toString());
		assertEquals("com.k3k.game com.k3k.puzzle com.k3k.racing", names(manager.mWhiteList));
		assertTrue(manager.isInWhiteList("com.k3k.puzzle"));
		assertFalse(manager.isInWhiteList("com.other"));
		assertEquals(3, manager.getWhiteListCount());
		// the failed download is reset, the complete one is left
		assertNull(DownloadManager.getDownloadEntity(KEY + "com.k3k.puzzle.apk"));
		assertNotNull(DownloadManager.getDownloadEntity(KEY + "com.k3k.racing.apk"));
		DownloadRecords.remove(KEY + "com.k3k.racing.apk");
	}

	@Test
	public void emptyWhiteListCompletesWithoutVersionRequest() throws Exception {
		// A config naming only com.none is expected to leave nothing on the white list, and the
		// check ends without asking for versions.
		ConfigManager.getInstance().whiteListConfig = new JSONArray().put("com.none");
		assertEquals(UpdateManager.STATE_COMPLETE, check(() -> manager.init(context)));
		assertEquals("[/standalone/gameWhiteList]", PlatformServer.requests.toString());
		assertEquals(0, manager.getWhiteListCount());
	}

	@Test
	public void failedRequests() throws Exception {
		// With the server stopped, init still fires the listener, and the count is -1 rather than
		// the 0 of an empty white list.
		PlatformServer.stop();
		assertEquals(UpdateManager.STATE_WHITE_LIST_READY, check(() -> manager.init(context)));
		assertEquals(-1, manager.getWhiteListCount());
		assertEquals(UpdateManager.STATE_ERROR, check(() -> manager.dispatchRequest(300)));
	}

	@Test
	public void installedAndRemovedGamesKeepTheLists() throws Exception {
		check(() -> manager.init(context));
		String own = context.getPackageName();
		// Here the context's package is com.k3k.game. Adding it puts it at the end of the update
		// list, leaves the white list at the other two, and does not call the listener.
		manager.addNewlyInstalledPackage(context, own);
		assertFalse(told.tryAcquire());
		assertEquals("com.k3k.puzzle com.k3k.racing com.k3k.game", names(manager.mUpdateList));
		assertEquals("com.k3k.puzzle com.k3k.racing", names(manager.mWhiteList));

		manager.removePackage(own);
		assertTrue(told.tryAcquire());
		assertEquals("com.k3k.puzzle com.k3k.racing", names(manager.mUpdateList));
		manager.addNewlyInstalledPackage(context, own);
		assertTrue(told.tryAcquire());
		assertEquals(2, manager.getWhiteListCount());

		// the installed version is sent: the catalogue has nothing newer for this game
		assertEquals(UpdateManager.STATE_COMPLETE, check(() -> manager.dispatchRequest(300)));
		assertEquals("com.k3k.puzzle com.k3k.racing", names(manager.mWhiteList));

		// with no listener a removal keeps the finished check too
		manager.clearListener();
		manager.removePackage(own);
		assertTrue(manager.isInWhiteList("com.k3k.puzzle"));
	}

	@Test
	public void downloadedApks() throws Exception {
		// Two files go into the download folder, and only the .apk is expected back from
		// listApkFiles.
		File dir = new File(Environment.getExternalStorageDirectory(), Constants.DOWNLOAD_DIR);
		dir.mkdirs();
		File apk = new File(dir, "com.k3k.chess.apk");
		Files.write(apk.toPath(), new byte[512]);
		Files.write(new File(dir, "notes.txt").toPath(), new byte[1]);
		Bundle bundle = new Bundle();
		assertFalse(manager.checkDownloadedApk(Constants.DOWNLOAD_DIR, "com.k3k.chess", bundle));

		DownloadRecords.add(new DownloadEntity(KEY + "chess", "com.k3k.chess", "m3", 5, 512, 1024));
		// With a 512-byte file and the record's 512 of 1024, percent is 512 * 100 / 1024 = 50, and
		// the state is the record's 5.
		assertTrue(manager.checkDownloadedApk(Constants.DOWNLOAD_DIR, "com.k3k.chess", bundle));
		assertEquals(50, bundle.getInt("percent"));
		assertEquals(5, bundle.getInt("state"));
		// The record is unchanged, yet growing the file to 1024 bytes gives 100 percent and state
		// 1, so the result depends on the file on disk as well.
		Files.write(apk.toPath(), new byte[1024]);
		assertTrue(manager.checkDownloadedApk(Constants.DOWNLOAD_DIR, "com.k3k.chess", bundle));
		assertEquals(100, bundle.getInt("percent"));
		assertEquals(1, bundle.getInt("state"));
		DownloadRecords.remove(KEY + "chess");

		List files = manager.listApkFiles();
		assertEquals(1, files.size());
		assertEquals(apk, files.get(0));
	}

	@Test
	public void callbacksRefreshOnTheMainLooper() {
		final int[] refreshed = {0};
		// Adds 1 on the main looper and 100 elsewhere, so a total of exactly 1 proves a single
		// call, made on the main looper.
		UpdateManager.Callback callback = () -> refreshed[0] += Looper.myLooper() == Looper.getMainLooper() ? 1 : 100;
		manager.addCallback(callback);
		// A package on neither list still triggers a refresh. The value is 0 before idling, which
		// shows the refresh is posted rather than run inline.
		manager.removePackage("com.other");
		assertEquals(0, refreshed[0]);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, refreshed[0]);
		manager.removeCallback(callback);
	}
}
