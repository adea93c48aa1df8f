/*
 * Routes each incoming request to an action hook by its request code: 1 login, 2 logout, 3 switch,
 * 4 pay and 5 share. handleRequest is final, so subclasses change behavior only by overriding the
 * hooks, and each hook answers "false" unless overridden.
 */
package com.k3k.sdk.base;

import com.k3k.lib.responder.Responder;

import org.json.JSONObject;

public abstract class SDKBase extends Responder {
    protected SDKBase() {
    }

    @Override
    public final String handleRequest(int requestCode, JSONObject buffer) {
        switch (requestCode) {
            case 1:
                return handleLogin(buffer);
            case 2:
                return handleLogout(buffer);
            case 3:
                return handleSwitch(buffer);
            case 4:
                return handlePay(buffer);
            case 5:
                return handleShare(buffer);
            default:
                // Codes outside 1 to 5, including zero or negatives, reach handleCustom with the
                // code passed along unchanged.
                return handleCustom(requestCode, buffer);
        }
    }

    protected String handleLogin(JSONObject buffer) {
        return "false";
    }

    protected String handleLogout(JSONObject buffer) {
        return "false";
    }

    protected String handleSwitch(JSONObject buffer) {
        return "false";
    }

    protected String handleShare(JSONObject buffer) {
        return "false";
    }

    protected String handlePay(JSONObject buffer) {
        return "false";
    }

    protected String handleCustom(int requestCode, JSONObject buffer) {
        return "false";
    }
}
