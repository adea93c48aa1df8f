/*
 * Runs one update check end to end and prints its outcome: it starts PlatformServer, initialises
 * the UpdateManager singleton, blocks until the manager's listener fires, then prints the state
 * and both app lists. It then adds the app's own package as newly installed and prints how the
 * white list sees it.
 */
package com.k3k.example;

import android.content.Context;

import com.bridetra.platform.single.network.model.AppList;
import com.bridetra.platform.single.update.UpdateManager;
import com.k3k.stubs.Engine;
import com.k3k.stubs.PlatformServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example of the standalone platform's update check, run under Robolectric against the stand-in
 * of the platform server.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheck {
	public static void main(String[] args) {
		Engine.run(UpdateCheck.class);
	}

	private static void print(String name, AppList list) {
		System.out.println(name + ":");
		for (AppList.AppInfo app : list.apps) {
			System.out.println("  " + app.packageName + " " + app.label + " " + app.version);
		}
	}

	@Test
	public void run() throws Exception {
		PlatformServer.start();
		Context context = RuntimeEnvironment.getApplication();
		UpdateManager manager = UpdateManager.getInstance();
		// The listener counts the latch down on whatever thread finishes the check. If it never
		// fires, await gives up after 30 seconds and the printout shows whatever state was reached
		// by then.
		final CountDownLatch done = new CountDownLatch(1);
		manager.setListener(() -> done.countDown());
		manager.init(context);
		done.await(30, TimeUnit.SECONDS);
		System.out.println("state: " + UpdateManager.sState);
		print("white list", manager.mWhiteList);
		print("update list", manager.mUpdateList);

		String own = context.getPackageName();
		manager.addNewlyInstalledPackage(context, own);
		System.out.println("isInWhiteList(" + own + "): " + manager.isInWhiteList(own));
		System.out.println("getWhiteListCount: " + manager.getWhiteListCount());
		PlatformServer.stop();
	}
}
