/*
 * Provides the singleton responder manager for device features. It names six responder classes by
 * their fully qualified names for ResponderManager to use. It forwards every response string to
 * native code through Helper.nativeSendDeviceResponse with false as the second argument.
 */
package com.k3k.device.base;

import com.k3k.lib.base.Helper;
import com.k3k.lib.responder.ResponderManager;

import java.util.ArrayList;

public class DeviceManager extends ResponderManager {
    private static final String[] RESPONDER_LIST = new String[]
            {
                    "com.k3k.device.extend.Getter",
                    "com.k3k.device.extend.Application",
                    "com.k3k.device.extend.ImagePicker",
                    "com.k3k.device.extend.Vibrate",
                    "com.k3k.device.extend.BatteryMonitor",
                    "com.k3k.device.extend.NetworkMonitor",
            };

    private DeviceManager() {
    }

    public static DeviceManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Override
    protected ArrayList<String> getResponderList() {
        // A fresh list is built on each call, so a caller that changes it does not alter
        // RESPONDER_LIST.
        ArrayList<String> responderList = new ArrayList<String>();
        for (int i=0; i<RESPONDER_LIST.length; i++) {
            responderList.add(RESPONDER_LIST[i]);
        }
        return responderList;
    }

    @Override
    public void sendResponse(String response) {
        Helper.nativeSendDeviceResponse(response, false);
    }

    /**
     * Holder idiom: the JVM creates INSTANCE when getInstance first touches LazyHolder, and class
     * initialization runs only once even across threads.
     */
    private static class LazyHolder {
        private static final DeviceManager INSTANCE = new DeviceManager();
    }
}
