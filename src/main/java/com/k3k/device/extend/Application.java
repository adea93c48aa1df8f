/*
 * A responder named "Application" that answers numbered requests with strings. Pause and resume
 * push types 102 and 101 outward. The launch info it keeps comes from the creating intent and
 * every new intent, and is read or cleared on request. Other requests check whether a package is
 * installed, start another app's launcher activity with optional info, or return this app's
 * package details as JSON. Unhandled types get "false".
 */
package com.k3k.device.extend;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.k3k.lib.responder.Responder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Application extends Responder{
    private static final String RESPONDER_NAME = "Application";

    private static final int REQUEST_TYPE_ENTER_FOREGROUND = 101;
    private static final int REQUEST_TYPE_ENTER_BACKGROUND = 102;
    private static final int REQUEST_TYPE_GET_LAUNCH_INFO = 103;
    private static final int REQUEST_TYPE_CLEAR_LAUNCH_INFO = 104;
    private static final int REQUEST_TYPE_GET_DEVICE_TOKEN = 105;
    private static final int REQUEST_TYPE_INSTALL = 106;
    private static final int REQUEST_TYPE_LAUNCH = 107;
    private static final int REQUEST_TYPE_PACKAGE_INFO = 108;
    private static final int REQUEST_TYPE_DEVICE_OPENURL = 109;

    private static final String KEY_LAUNCH_INFO = "info";
    private static final String KEY_PACKAGE_NAME = "packageName";

    @Override
    protected String getName() {
        return RESPONDER_NAME;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Intent launchIntent = mContext.getIntent();
        setLaunchInfo(launchIntent);
    }

    @Override
    public void onPause() {
        super.onPause();
        sendResponse(REQUEST_TYPE_ENTER_BACKGROUND, "", null, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        sendResponse(REQUEST_TYPE_ENTER_FOREGROUND, "", null, null);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setLaunchInfo(intent);
    }

    @Override
    public String handleRequest(int type, JSONObject jsonParams) {
        // Types with no case here, including 101, 102 and 109, return this default.
        String result = "false";

        switch (type) {
            case REQUEST_TYPE_GET_LAUNCH_INFO: {
                result = getLaunchInfo();
                break;
            }

            case REQUEST_TYPE_CLEAR_LAUNCH_INFO: {
                result = clearLaunchInfo();
                break;
            }

            case REQUEST_TYPE_GET_DEVICE_TOKEN: {
                result = getDeviceToken();
                break;
            }

            case REQUEST_TYPE_INSTALL: {
                result = isApplicationInstall(jsonParams);
                break;
            }

            case REQUEST_TYPE_LAUNCH: {
                result = launchApplication(jsonParams);
                break;
            }

            case REQUEST_TYPE_PACKAGE_INFO: {
                result = getPackageInfo();
                break;
            }

            default: {
                break;
            }
        }

        return result;
    }

    private void setLaunchInfo(Intent intent) {
        String data = "";

        if ("android.intent.action.VIEW".equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                data = uri.getQuery();
            }
        } else {
            data = intent.getStringExtra(KEY_LAUNCH_INFO);
        }

        if (data != null && data.length() > 0) {
            mLaunchInfo = data;
        }
    }

    private String mLaunchInfo = "";
    private String getLaunchInfo() {
        return mLaunchInfo;
    }

    private String clearLaunchInfo() {
        mLaunchInfo = "";
        return "true";
    }

    private String isApplicationInstall(JSONObject jsonParams) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed; that
        // and a missing "packageName" key are both caught and give "false".
        String result = "false";
        PackageManager pkgManager = mContext.getPackageManager();
        String packgeName;
        try {
            packgeName = jsonParams.getString(KEY_PACKAGE_NAME);
            if(packgeName != null) {
                PackageInfo packageInfo = pkgManager.getPackageInfo(packgeName, 0);
                if(packageInfo != null) {
                    result = "true";
                }
            }
        }catch (Exception e){
        }
        return result;
    }

    private String launchApplication(JSONObject jsonParams) {
        String packageName = null;
        String info = null;

        // Without a package name nothing can be launched, so the request fails at once.
        try {
            packageName = jsonParams.getString(KEY_PACKAGE_NAME);
        } catch (JSONException e) {
            return "false";
        }

        // launch info is optional
        try {
            info = jsonParams.getString(KEY_LAUNCH_INFO);
        } catch (JSONException e) {
        }

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        String activityName = null;
        final PackageManager pkgManager = mContext.getPackageManager();
        // Searches every launcher activity on the device; when the package has several, the last
        // match found wins.
        List<ResolveInfo> appList = pkgManager.queryIntentActivities(intent, 0);
        for(int i=0; i<appList.size(); i++) {
            ResolveInfo resolveInfo = appList.get(i);
            if(resolveInfo.activityInfo.applicationInfo.packageName.equals(packageName)) {
                activityName = resolveInfo.activityInfo.name;
            }
        }

        if(activityName == null) {
            return "false";
        }

        ComponentName cmp = new ComponentName(packageName, activityName);

        Intent startIntent = new Intent();
        startIntent.setComponent(cmp);
        // NEW_TASK starts the target in its own task; SINGLE_TOP reuses the activity if it is
        // already on top of that task.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Info is passed on under the same "info" key that setLaunchInfo reads from a non-VIEW
        // intent.
        if(info != null){
            startIntent.putExtra(KEY_LAUNCH_INFO, info);
        }
        try {
            mContext.startActivity(startIntent);
        } catch (ActivityNotFoundException e) {
            return "false";
        }

        return "true";
    }

    /**
     * Returns this app's versionName, versionCode as a string, packageName and label as JSON; a
     * failed lookup gives "{}", and a failure while filling leaves the fields added so far.
     */
    public String getPackageInfo(){
        JSONObject jsonObject = new JSONObject();

        String pkgName = mContext.getPackageName();

        PackageManager pm = mContext.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return jsonObject.toString();
        }

        try {
            if(packageInfo != null){
                jsonObject.put("versionName", packageInfo.versionName);
                jsonObject.put("versionCode", String.valueOf(packageInfo.versionCode));
                jsonObject.put("packageName", packageInfo.packageName);
                jsonObject.put("applicationLabel", pm.getApplicationLabel(packageInfo.applicationInfo).toString());
            }
        }catch (Exception e) {

        }
        return  jsonObject.toString();
    }

    /**
     * Always answers with an empty token.
     */
    private String getDeviceToken() {
        return "";
    }

}
