/*
 * A responder that reports battery level. Request 101 registers a receiver for battery-changed
 * broadcasts, and each broadcast is pushed back as a whole percentage under type 101. Request 102
 * and onDestroy unregister it.
 */
package com.k3k.device.extend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.k3k.lib.responder.Responder;

import org.json.JSONObject;

public class BatteryMonitor extends Responder {
    private static final String RESPONDER_NAME = "BatteryMonitor";

    private static final int REQUEST_TYPE_START = 101;
    private static final int REQUEST_TYPE_STOP = 102;

    private static final String KEY_LEVEL = "level";

    @Override
    protected String getName() {
        return RESPONDER_NAME;
    }

    @Override
    public void onDestroy() {
        stop();
    }

    @Override
    public String handleRequest(int type, JSONObject jsonParams) {
        switch (type) {
            case REQUEST_TYPE_START: {
                return start();
            }

            case REQUEST_TYPE_STOP: {
                return stop();
            }

            default: {
                return "false";
            }

        }
    }

    private BroadcastReceiver mReceiver = null;
    private String start() {
        // A second start while running reuses the registered receiver, so broadcasts are never
        // delivered twice.
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (!action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                        return;
                    }

                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                    // Broadcasts lacking level or scale, or with a zero scale, are skipped so the
                    // division below cannot fail.
                    if(level == -1 || scale == -1 || scale == 0) {
                        return;
                    }

                    // Integer percentage, e.g. level 45 on scale 50 gives 90; fractions are
                    // truncated.
                    int percent = (level*100) / scale;
                    String[] keys = new String[] {KEY_LEVEL};
                    Object[] values = new Object[] {percent};

                    sendResponse(REQUEST_TYPE_START, "", keys, values);
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            // Battery-changed is a sticky broadcast, so the receiver also gets the current value
            // right after registering.
            mContext.registerReceiver(mReceiver, intentFilter);
        }

        return "true";
    }

    /**
     * When not started this does nothing and still returns "true", so onDestroy can call it
     * unconditionally.
     */
    private String stop() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        return "true";
    }

}
