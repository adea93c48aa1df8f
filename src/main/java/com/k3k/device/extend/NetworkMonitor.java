/*
 * Watches connectivity broadcasts and reports a network kind code with a 0 to 4 signal level
 * through sendResponse. handleRequest sends request 101 to start and 102 to stop. start registers
 * one receiver for CONNECTIVITY_ACTION, and each broadcast classifies the active network. For
 * Wi-Fi the receiver maps RSSI to a level; for mobile it registers a signal-strength listener that
 * writes the level. The receiver and the listener share signalLevel, which holds whichever level
 * was written last, and stop, also run from onDestroy, undoes both registrations.
 */
package com.k3k.device.extend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.k3k.lib.responder.Responder;

import org.json.JSONObject;

public class NetworkMonitor extends Responder {
	// constants
	private static final String RESPONDER_NAME = "NetworkMonitor";
	/**
	 * Request codes accepted by handleRequest; any other code gets "false". The start code also
	 * tags every response the receiver sends, because responses follow broadcasts rather than
	 * requests.
	 */
	private static final int REQUEST_TYPE_START = 101;
	private static final int REQUEST_TYPE_STOP = 102;
	private static final String KEY_NETWORK_TYPE = "networkType";
	private static final String KEY_NETWORK_SIGNAL = "networkSignal";
	// network type
	private static final int NETWORK_TYPE_NONE = 0;
	private static final int NETWORK_TYPE_MOBILE = 1;
	private static final int NETWORK_TYPE_WIFI = 2;
	private static final int NETWORK_TYPE_2G = 3;
	private static final int NETWORK_TYPE_3G = 4;
	private static final int NETWORK_TYPE_4G = 5;

	/**
	 * Written by both the Wi-Fi branch and the phone state listener, and never reset when the
	 * network drops, so a none report carries the last level written.
	 */
	public int signalLevel;
	/**
	 * Assigned only on a mobile broadcast; stop reads it only when a listener exists, and a
	 * listener is only created after this is assigned.
	 */
	public TelephonyManager mTelephonyManager;
	private BroadcastReceiver mReceiver = null;
	private PhoneStateListener mPhoneStateListener = null;

	@Override
	protected String getName() {
		return RESPONDER_NAME;
	}

	@Override
	public void onDestroy() {
		stop();
	}

	@Override
	public String handleRequest(int type, JSONObject parameters) {
		switch (type) {
		case REQUEST_TYPE_START:
			return start();

		case REQUEST_TYPE_STOP:
			return stop();
		}

		return "false";
	}

	@SuppressWarnings("deprecation")
	private String start() {
		// While a receiver is held, repeated start calls register nothing new yet still return
		// "true".
		if (mReceiver == null) {

			mReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
						return;
					}
					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeInfo = cm.getActiveNetworkInfo();

					int type = NETWORK_TYPE_NONE;
					// Only a connected active network counts; a null or disconnected one reports
					// the none code.
					if (activeInfo != null && activeInfo.isConnected()) {
						int activeType = activeInfo.getType();
						if (activeType == ConnectivityManager.TYPE_MOBILE) {
							type = NETWORK_TYPE_MOBILE;

							mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

							// One listener is registered for the mobile signal until stop() unregisters it.
							if (mPhoneStateListener == null) {
								mPhoneStateListener = new MyPhoneStateListener();
								mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
							}
							// The listener reports later, so the current mobile signal is read now where
							// the system gives it (Android 9 and up).
							SignalStrength strength = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? mTelephonyManager.getSignalStrength() : null;
							if (strength != null) {
								mPhoneStateListener.onSignalStrengthsChanged(strength);
							}

							// Subtypes map to codes, for example LTE to 5, HSPA to 4 and EDGE to
							// 3.
							int subtype = activeInfo.getSubtype();
							switch (subtype) {
							case TelephonyManager.NETWORK_TYPE_1xRTT:
								type = NETWORK_TYPE_2G;
								break;
							case TelephonyManager.NETWORK_TYPE_CDMA:
								type = NETWORK_TYPE_2G;
								break;
							case TelephonyManager.NETWORK_TYPE_EDGE:
								type = NETWORK_TYPE_2G;
								break;
							case TelephonyManager.NETWORK_TYPE_EHRPD:
								type = NETWORK_TYPE_3G;
								break;
							case TelephonyManager.NETWORK_TYPE_EVDO_0:
								type = NETWORK_TYPE_3G;
								break;
							case TelephonyManager.NETWORK_TYPE_EVDO_A:
								type = NETWORK_TYPE_3G;
								break;
							case TelephonyManager.NETWORK_TYPE_EVDO_B:
								type = NETWORK_TYPE_3G;
								break;
							case TelephonyManager.NETWORK_TYPE_GPRS:
								type = NETWORK_TYPE_2G;
								break;
							case TelephonyManager.NETWORK_TYPE_HSDPA:
								type = NETWORK_TYPE_3G;
								break;
							case TelephonyManager.NETWORK_TYPE_HSPA:
								type = NETWORK_TYPE_3G;
								break;
							case TelephonyManager.NETWORK_TYPE_HSPAP:
								type = NETWORK_TYPE_3G;
								break;
							case TelephonyManager.NETWORK_TYPE_HSUPA:
								type = NETWORK_TYPE_3G;
								break;
							case TelephonyManager.NETWORK_TYPE_IDEN:
								type = NETWORK_TYPE_2G;
								break;
							case TelephonyManager.NETWORK_TYPE_LTE:
								type = NETWORK_TYPE_4G;
								break;
							case TelephonyManager.NETWORK_TYPE_UMTS:
								type = NETWORK_TYPE_3G;
								break;
							default:
								// Subtypes without a case are matched by name, ignoring case,
								// against three 3G names; anything else stays at code 1.
								String subtypeName = activeInfo.getSubtypeName();
								if (subtypeName.equalsIgnoreCase("TD-SCDMA") || subtypeName.equalsIgnoreCase("WCDMA") || subtypeName.equalsIgnoreCase("CDMA2000")) {
									type = NETWORK_TYPE_3G;
								} else {
									type = NETWORK_TYPE_MOBILE;
								}
								break;
							}

						} else if (activeType == ConnectivityManager.TYPE_WIFI) {
							type = NETWORK_TYPE_WIFI;
							WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
							WifiInfo wifiInfo = wifiManager.getConnectionInfo();
							// RSSI in dBm is bucketed and the first matching range wins at shared
							// bounds: -55 gives 4, -60 and -70 give 3, -85 gives 2, -100 gives 1,
							// and below -100 or above 0 gives 0.
							signalLevel = wifiInfo.getRssi();

							if (signalLevel >= -55 && signalLevel <= 0) {
								signalLevel = 4;

							}

							else if (signalLevel >= -70 && signalLevel <= -55) {
								signalLevel = 3;
							}

							else if (signalLevel >= -85 && signalLevel <= -70) {
								signalLevel = 2;

							}

							else if (signalLevel >= -100 && signalLevel <= -85) {
								signalLevel = 1;
							} else {
								signalLevel = 0;
							}
							System.out.print(signalLevel);
						} else {
							type = NETWORK_TYPE_MOBILE;
						}
					} else {
						type = NETWORK_TYPE_NONE;
					}

					String keys[] = { KEY_NETWORK_TYPE, KEY_NETWORK_SIGNAL };
					// On a mobile network signalLevel is the 0-4 level of the current signal; before
					// Android 9 it is the level last written, which may be a Wi-Fi level left from an
					// earlier broadcast until the listener first reports.
					Object values[] = { type, signalLevel };
					sendResponse(REQUEST_TYPE_START, "", keys, values);
				}
			};

			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			mContext.registerReceiver(mReceiver, filter);
		}

		return "true";
	}

	/**
	 * Each field is nulled after unregistering, so a second call does nothing and a later start or
	 * mobile broadcast registers afresh.
	 */
	private String stop() {
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if (mPhoneStateListener != null) {
			// LISTEN_NONE stops every event this listener was registered for.
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			mPhoneStateListener = null;
		}
		return "true";

	}

	/**
	 * Turns each signal update into the shared signalLevel; the receiver also calls it directly
	 * with a value read at broadcast time.
	 */
	private class MyPhoneStateListener extends PhoneStateListener {

		/*
		 * Get the Signal strength from the provider, each time there is an
		 * update
		 */
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);

			// The GSM ASU reading is used whatever the subtype; 99 means unknown and, like 0 to 2,
			// gives 0. For example ASU 10 gives 3, ASU 5 gives 2 and ASU 3 gives 1.
			int asu = signalStrength.getGsmSignalStrength();
			if (asu <= 2 || asu == 99) {
				signalLevel = 0;
			} else if (asu >= 12) {
				signalLevel = 4;
			} else if (asu >= 8) {
				signalLevel = 3;
			} else if (asu >= 5) {
				signalLevel = 2;
			} else {
				signalLevel = 1;
			}
		}
	};
}
