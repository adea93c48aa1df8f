/*
 * Runs a two-step check of downloaded games against the server. init clears both lists and
 * requests a white list (tag 299). Each app in that reply gets the MD5 of its local download and
 * is appended to mUpdateList, which is then posted for version comparison (tag 300). That reply
 * becomes mWhiteList, and downloads whose last state was 5 are reset. Progress lives in the static
 * sState, which setState reports to the Listener and to a StateRunnable on the main looper.
 * Install and removal events edit both lists and signal STATE_INSTALLED.
 */
package com.bridetra.platform.single.update;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.arialyy.aria.core.download.DownloadEntity;
import com.bridetra.platform.single.config.ConfigManager;
import com.bridetra.platform.single.download.DownloadManager;
import com.bridetra.platform.single.gameplus.manager.GamePlusManager;
import com.bridetra.platform.single.gameplus.download.GPDownloadItemInput;
import com.bridetra.platform.single.json.JsonBuilder;
import com.bridetra.platform.single.network.HttpClient;
import com.bridetra.platform.single.network.ResponseListener;
import com.bridetra.platform.single.network.model.AppList;
import com.bridetra.platform.single.network.model.ResponseData;
import com.bridetra.platform.single.util.Constants;
import com.bridetra.platform.single.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 此管理类为单机平台内部管理类 功能:下载版本检测
 */

public class UpdateManager implements ResponseListener, UpdateObserver {
	/**
	 * States of one check round: CHECKING while the white list is requested, UPLOADING while
	 * versions are posted, then COMPLETE, ERROR or WHITE_LIST_READY to end it; INSTALLED is passed
	 * to setState as a signal but never stored in sState.
	 */
	public static final int STATE_NONE = -1;
	public static final int STATE_CHECKING = 0;
	public static final int STATE_DOWNLOADING = 1;
	public static final int STATE_WHITE_LIST_READY = 2;
	public static final int STATE_UPLOADING = 3;
	public static final int STATE_COMPLETE = 4;
	public static final int STATE_ERROR = 5;
	public static final int STATE_INSTALLED = 6;
	/**
	 * Static and shared by every caller; isInWhiteList and getWhiteListCount read it to decide
	 * whether mWhiteList holds a finished result.
	 */
	public static int sState = STATE_NONE;
	// 更新单例
	private static UpdateManager sInstance;
	Context mContext = null;

	private Logger mLogger = Logger.getLogger(UpdateManager.class.getSimpleName());

	// 需要更新或者下载的软件列表，也是提交服务器比较的应用列表
	public AppList mUpdateList = new AppList();
	/**
	 * Replaced wholesale by the server's tag 300 reply, then trimmed by addNewlyInstalledPackage
	 * and removePackage.
	 */
	public AppList mWhiteList = new AppList();

	// 配置数据
	public JSONArray mConfigList;

	// 事件接口
	private Listener mListener = null;
	List<Callback> mCallbacks = new ArrayList<Callback>();

	public interface Listener {
		public void onUpdateCheckChanged();
	}

	public interface Callback {
		public void onRefresh();
	}

	// 获取本类实例方法
	public static UpdateManager getInstance() {
		// Created lazily on first use; the constructor also registers an InitCallback with
		// DownloadManager, so that registration happens when the instance is first built.
		if (sInstance == null) {
			sInstance = new UpdateManager();
		}
		return sInstance;
	}

	/**
	 * 创建方法
	 */
	private UpdateManager() {
		registerObserver();
	}

	/**
	 * 提交到服务器验证版本
	 */
	private void uploadVersions(ResponseListener listener) {
		setState(STATE_UPLOADING);
		String url = "https://sdk.example/standalone/gameVersionUpdate";
		JSONArray array = new JSONArray();
		try {
			// Each AppInfo becomes one JSON object with package name, version name, version code
			// and apkMd5; if building one throws, state becomes ERROR, but the request below is
			// still sent with the objects added so far.
			for (AppList.AppInfo appInfo : mUpdateList.apps) {
				JSONObject object = new JSONObject();
				object.put("pkgname", appInfo.packageName);
				object.put("version", appInfo.version);
				object.put("versionint", appInfo.versionCode);
				object.put("apkMd5", appInfo.apkMd5);
				array.put(object);
			}
		} catch (Exception e) {
			setState(STATE_ERROR);
			e.printStackTrace();
		}
		// The reply reaches listener.onResult or onError with tag 300.
		String json = JsonBuilder.getInstance().buildVersionUpdateParams(array);
		// 300: version update request tag
		HttpClient.getInstance().sendRequest(url, 300, json,
				listener);
	}

	/** 从服务器请求配置列表 */
	private void requestWhiteList(JSONArray array,
			ResponseListener responseListener) {
		// The reply reaches responseListener with tag 299, which onResult turns into the version
		// upload.
		setState(STATE_CHECKING);
		// 远程获取白名单列表
		String url = "https://sdk.example/standalone/gameWhiteList";
		String json = JsonBuilder.getInstance().buildWhiteListParams(array);
		// 299: white list request tag
		HttpClient.getInstance().sendRequest(url, 299, json,
				responseListener);
	}

	/**
	 * 注册监听事件
	 */
	private void registerObserver() {
		InitCallback callback = new InitCallback(this);
		DownloadManager.registerCallback(callback);
	}

	/**
	 * Lets a caller re-issue either request by its tag; a null white-list config falls back to an
	 * empty array, as in init, and other tags are ignored.
	 */
	public void dispatchRequest(int tag) {
		switch (tag) {
		case 299: // white list
			requestWhiteList((ConfigManager.getInstance().whiteListConfig == null ? new JSONArray()
					: ConfigManager.getInstance().whiteListConfig), this);
			break;
		case 300: // version update
			uploadVersions(this);
			break;
		}
	}

	@Override
	public void onError(int tag, int taskID, int errorCode, String errorMsg) {
		// A white-list failure ends as WHITE_LIST_READY rather than ERROR, so the listener is
		// still notified; a version-update failure ends as ERROR.
		switch (tag) {
		case 299: // white list
			setState(STATE_WHITE_LIST_READY);
			break;
		case 300: // version update
			setState(STATE_ERROR);
			break;
		}
	}

	/**
	 * get response from server after sending
	 */
	@Override
	public void onResult(int tag, ResponseData data, int taskID) {
		AppList list;
		switch (tag) {
		case 299: // white list
			list = (AppList) data;
			if (list != null) {
				try {
					// Each returned app takes apkMd5 from the local download entity found by its
					// downloadKey, or null when none exists, and is appended to mUpdateList, so
					// only init's clear keeps earlier rounds out.
					for (int i = 0; i < list.apps.size(); i++) {
						AppList.AppInfo tmpInfo = list.apps.get(i);
						DownloadEntity downloadEntity = DownloadManager
								.getDownloadEntity(tmpInfo.downloadKey);
						if (downloadEntity != null) {
							tmpInfo.apkMd5 = downloadEntity.getMd5();
						} else {
							tmpInfo.apkMd5 = null;
						}
						mUpdateList.apps.add(tmpInfo);
					}

					// Only a non-empty list goes on to the version upload; with nothing to compare
					// the round ends as COMPLETE without a second request.
					if (mUpdateList.apps.size() > 0) {
						mLogger.debug("tag 299 send to 300");
						uploadVersions(this);
					} else {
						setState(STATE_COMPLETE);
					}
				} catch (Exception e) {
					setState(STATE_WHITE_LIST_READY);
					e.printStackTrace();
				}
			} else {
				setState(STATE_WHITE_LIST_READY);
			}
			break;
		case 300: // version update
			list = (AppList) data;
			if (list != null) {
				try {
					mWhiteList = list;
					// For each app that has a recorded download, a last state of 5 (failed) resets
					// it; 1 (complete) and any other state are left as they are.
					for (int i = mWhiteList.apps.size() - 1; i >= 0; i--) {
						AppList.AppInfo tmpInfo = mWhiteList.apps.get(i);
						Bundle bundle = new Bundle();
						boolean hasEntity = DownloadManager.getDownloadState("",
								tmpInfo.downloadKey, bundle);
						if (hasEntity) {
							// 获取上次下载的状态
							int lastState = bundle.getInt("state");
							// 1: complete, 5: failed
							if (lastState != 1) {
								if (lastState == 5) {
									DownloadManager.resetDownload(tmpInfo.downloadKey);
								}
							}
						}
					}
					setState(STATE_COMPLETE);
				} catch (Exception e) {
					e.printStackTrace();
					setState(STATE_ERROR);
				}
			} else {
				setState(STATE_ERROR);
			}
			break;
		}
	}

	@Override
	public void onProgress(long current, long length, int progress) {

	}

	@Override
	public void onAttach(Context activity) {
	}

	@Override
	public void onStateChanged(State state, int taskId) {
	}

	/**
	 * Builds an AppInfo from PackageManager for the installed package: label, versionName and
	 * versionCode as a string, no download URL, and apkMd5 from the GamePlus download item when
	 * there is one.
	 */
	public void addNewlyInstalledPackage(Context context, String pn) {
		mLogger.debug("addNewlyInstalledPackage:" + pn);
		// AppInfo is an inner class of AppList, so an AppList instance is needed to create it.
		AppList.AppInfo tmpInfo = new AppList().new AppInfo();
		try {
			tmpInfo.packageName = pn;
			PackageManager pm = context.getPackageManager();
			PackageInfo pk = pm.getPackageInfo(pn, 0);
			tmpInfo.label = pm.getApplicationLabel(pm.getApplicationInfo(
					tmpInfo.packageName, 0));
			tmpInfo.version = pk.versionName;
			tmpInfo.versionCode = String.valueOf(pk.versionCode);
			tmpInfo.downloadUrl = null;
			GPDownloadItemInput input = GamePlusManager.getInstance().findDownloadItem(context, tmpInfo.packageName);
			if (input != null) {
				tmpInfo.apkMd5 = input.getMd5();
			} else {
				tmpInfo.apkMd5 = null;
			}
			// Only the first white-list entry with this package name is removed.
			for (AppList.AppInfo appinfo : mWhiteList.apps) {
				if (pn.equals(appinfo.packageName)) {
					mWhiteList.apps.remove(appinfo);
					break;
				}
			}
			// An existing entry is replaced by the fresh one at the end of the list and the method
			// returns early, so setState(STATE_INSTALLED) runs only when the package was not yet
			// listed.
			for (AppList.AppInfo appinfo : mUpdateList.apps) {
				if (pn.equals(appinfo.packageName)) {
					mUpdateList.apps.remove(appinfo);
					mUpdateList.apps.add(tmpInfo);
					return;
				}
			}
			mUpdateList.apps.add(tmpInfo);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		setState(STATE_INSTALLED);
	}

	public void setListener(Listener listener) {
		this.mListener = listener;
	}

	public void addCallback(Callback callback) {
		mCallbacks.add(callback);
	}

	/**
	 * Answers true only after a round ended as COMPLETE; install and removal events leave sState
	 * unchanged, so answers continue after them.
	 */
	public boolean isInWhiteList(String pn) {
		if (sState == STATE_COMPLETE) {
			for (AppList.AppInfo appInfo : mWhiteList.apps) {
				if (pn.equals(appInfo.packageName)) {
					return true;
				}
			}
		}
		return false;
	}

	@SuppressLint("NewApi")
	public boolean checkDownloadedApk(String dir, String pn, Bundle bundle) {
		boolean result = false;
		String root = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		String fileName = pn + ".apk";
		File destDir = new File(root + File.separator + dir);
		if (destDir.isDirectory()) {
			String str = destDir.getAbsolutePath() + File.separator + fileName;
			File file = new File(str);
			if (file.isFile()) {
				GPDownloadItemInput input = GamePlusManager.getInstance().getDownloadItem(pn);
				if (input != null) {
					// Percent is the file size over the expected total, e.g. 30,000,000 of
					// 60,000,000 bytes gives 50; a full file forces state 1 (complete) whatever
					// the item reports.
					long percentLong = (file.length() * 100) / input.getTotalSize();
					int percent = (int) percentLong;
					int state = input.getState();
					if (percent == 100) {
						state = 1;
					}
					bundle.putInt("state", state);
					bundle.putInt("percent", percent);
					result = true;
				} else {
					result = false;
				}
			}
		}

		return result;
	}

	public int getWhiteListCount() {
		// -1 tells callers that no round has finished, as distinct from an empty white list (0).
		if (sState == STATE_COMPLETE || sState == STATE_INSTALLED) {
			return mWhiteList.apps.size();
		} else {
			return -1;
		}
	}

	/**
	 * set state
	 */
	public void setState(int state) {
		mLogger.debug("setState state = " + state + " mState = "
				+ sState);
		// INSTALLED is never stored and bypasses the equality check, so repeated install events
		// each notify; other states notify only on a real change to ERROR, COMPLETE or
		// WHITE_LIST_READY.
		if (state == STATE_INSTALLED) {
			if (mListener != null) {
				mListener.onUpdateCheckChanged();
			}
		} else if (state != sState) {
			sState = state;
			if (mListener != null
					&& (sState == STATE_ERROR || sState == STATE_COMPLETE || sState == STATE_WHITE_LIST_READY)) {
				mListener.onUpdateCheckChanged();
			}
		}
		// A StateRunnable is posted to the main thread on every call, including repeated or
		// unchanged states.
		new Handler(Looper.getMainLooper()).post(new StateRunnable(this));
	}

	public void init(Context context) {
		mContext = context;
		// Both lists are cleared first, because the white-list reply appends to mUpdateList.
		mUpdateList.apps.clear();
		mWhiteList.apps.clear();
		mConfigList = (ConfigManager.getInstance().whiteListConfig == null ? new JSONArray()
				: ConfigManager.getInstance().whiteListConfig);
		UpdateManager.getInstance().requestWhiteList(mConfigList, this);
	}

	public void removeCallback(Callback callback) {
		mCallbacks.remove(callback);
	}

	@SuppressLint("NewApi")
	public void removePackage(String pn) {
		// Only the first matching white-list entry is removed.
		if (!mWhiteList.apps.isEmpty()) {
			for (int i = mWhiteList.apps.size() - 1; i >= 0; i--) {
				AppList.AppInfo tmpInfo = mWhiteList.apps.get(i);
				if (pn.equals(tmpInfo.packageName)) {
					mWhiteList.apps.remove(tmpInfo);
					break;
				}
			}
		}

		if (!mUpdateList.apps.isEmpty()) {
			// Every matching update-list entry is removed; walking from the end keeps indices of
			// unvisited entries valid after removal.
			for (int i = mUpdateList.apps.size() - 1; i >= 0; i--) {
				AppList.AppInfo tmpInfo = mUpdateList.apps.get(i);
				if (pn.equals(tmpInfo.packageName)) {
					mUpdateList.apps.remove(i);
				}
			}
		}
		setState(STATE_INSTALLED);
	}

	public void clearListener() {
		mListener = null;
	}

	/**
	 * The returned list is filled only through the ApkFileFilter passed to listFiles, whose own
	 * return value is discarded; a missing directory yields an empty list.
	 */
	public List listApkFiles() {
		final String dir = Constants.DOWNLOAD_DIR;
		String root = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		List<File> list = new ArrayList<File>();
		File apkDir = new File(root + File.separator + dir);
		if (apkDir.isDirectory()) {
			apkDir.listFiles(new ApkFileFilter(this, apkDir, list));
		}
		return list;
	}
}
