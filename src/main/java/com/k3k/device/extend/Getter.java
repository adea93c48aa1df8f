/*
 * Answers numbered requests from a host through handleRequest, and each handler returns a string
 * in which "false" usually signals failure and anything else is the value. Device facts come from
 * Build, TelephonyManager, the package manager and system properties read by reflection.
 * Identifiers are kept in a hidden directory on external storage through readFile and writeFile. A
 * UDID stored with the write request is read back by getUDID once READ_PHONE_STATE is denied.
 * Permission checks and requests go through ActivityCompat, with a static flag limiting the
 * explanatory dialog to one at a time; other requests install an APK or keep a transfer-account
 * text file under the storage root.
 */
package com.k3k.device.extend;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.k3k.lib.base.Utils;
import com.k3k.lib.responder.Responder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.UUID;

import org.json.JSONObject;

/**
 * getName reports RESPONDER_NAME; mContext, used here for system services, dialogs and permission
 * calls, comes from Responder.
 */
public class Getter extends Responder {
    private static final String TAG = "Getter";
    private static final String RESPONDER_NAME = "Getter";
    /**
     * These file names sit inside the hidden directory named by ZHUOYI_DIRECTORY beneath external
     * storage; readFile and writeFile join the three parts.
     */
    private static final String UDID_FILE_NAME = ".udid";
    private static final String UUID_FILE_NAME = ".uuid";
    private static final String ZHUOYI_DIRECTORY = ".com.zhuoyi";
    private static final String TEMP_DIRECTORY = "zhuoyi/";

    /**
     * Request codes matched in handleRequest; any code not listed reaches the default branch and
     * returns "false".
     */
    private static final int REQUEST_TYPE_UDID = 101;
    private static final int REQUEST_TYPE_UUID = 102;
    private static final int REQUEST_TYPE_APP_VERSION = 103;
    private static final int REQUEST_TYPE_SDK_VERSION = 104;
    private static final int REQUEST_TYPE_OS_VERSION = 105;
    private static final int REQUEST_TYPE_MODEL = 106;
    private static final int REQUEST_TYPE_CACHE_DIR = 107;
    private static final int REQUEST_TYPE_TEMP_DIR = 108;
    private static final int REQUEST_TYPE_BASEBAND_VERSION = 109;
    private static final int REQUEST_TYPE_SERIAL_NO = 110;
    private static final int REQUEST_TYPE_WIFI_INTERFACE = 111;
    private static final int REQUEST_TYPE_WRITEUDID = 112;
    private static final int REQUEST_TYPE_CHECKPEMISSION = 114;
    private static final int REQUEST_TYPE_REQPERMISSION = 115;

    private static final int GETTER_REQUEST_TYPE_INSTALL_APK = 116;

    /**
     * Transfer-account codes are in the 200 range but not in ascending order: write is 200, read
     * 201, delete 202.
     */
    private static final int REQUEST_TYPE_READ_TRANSFER_ACCOUNT = 201;
    private static final int REQUEST_TYPE_WRITE_TRANSFER_ACCOUNT = 200;
    private static final int REQUEST_TYPE_DEL_TRANSFER_ACCOUNT = 202;
    private static final int REQUEST_TYPE_IS_WRITESTORAGE_PERMISIION = 203;
    private static final int REQUEST_TYPE_REQ_WRITESTORAGE_PERMISSION = 204;

    /**
     * JSON keys read from the request data; a missing key makes getString throw, and each caller
     * turns that into "false".
     */
    private static final String KEY_APKFILE_NAME = "apkfilePath";
    private static final String KEY_WRITEUDID = "udid";

    private static final String KEY_TRANSFERF_MSG = "transferMsg";



    @Override
    protected String getName() {
        return RESPONDER_NAME;
    }

    @Override
    public String handleRequest(int requestType, JSONObject data) {
        // Each case returns the handler's string directly; handlers ignore data unless they read
        // one of the KEY constants.
        switch (requestType) {
            case REQUEST_TYPE_UDID:
                return getUDID();
            case REQUEST_TYPE_WRITEUDID:
                return writeUDID(data);
            case REQUEST_TYPE_UUID:
                return getUUID();
            case REQUEST_TYPE_APP_VERSION:
                return getAppVersion();
            case REQUEST_TYPE_SDK_VERSION:
                return getSDKVersion();
            case REQUEST_TYPE_OS_VERSION:
                return getOSVersion();
            case REQUEST_TYPE_MODEL:
                return getModel();
            case REQUEST_TYPE_CACHE_DIR:
                return getCacheDir();
            case REQUEST_TYPE_TEMP_DIR:
                return getTempDir();
            case REQUEST_TYPE_BASEBAND_VERSION:
                return getBasebandVersion();
            case REQUEST_TYPE_SERIAL_NO:
                return getSerialNo();
            case REQUEST_TYPE_WIFI_INTERFACE:
                return getWifiInterface();
            case REQUEST_TYPE_CHECKPEMISSION:
                return checkUDIDPermission();
            case REQUEST_TYPE_REQPERMISSION:
                return getPermission();
            case GETTER_REQUEST_TYPE_INSTALL_APK:
                return installApk(data);
            case REQUEST_TYPE_WRITE_TRANSFER_ACCOUNT:
                return writeTransferAccount(data);
            case REQUEST_TYPE_READ_TRANSFER_ACCOUNT:
                return readTransferAccount(data);
            case REQUEST_TYPE_DEL_TRANSFER_ACCOUNT:
                return delTransferAccount(data);
            case REQUEST_TYPE_IS_WRITESTORAGE_PERMISIION:
                return isWriteStoragePermission(data);
            case REQUEST_TYPE_REQ_WRITESTORAGE_PERMISSION:
                return reqWriteStoragePermission(data);
            default:
                return "false";
        }
    }

    /**
     * On Android M and later READ_PHONE_STATE is a runtime permission, so it is checked first; on
     * older versions it is granted at install and hasPermission stays true.
     */
    private String getUDID() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED ? true : false;
        }

        // Without the permission, the value last saved by writeUDID is read back. This is null if
        // there is no storage root or no file, and the method never returns "false" itself.
        String udid = hasPermission ?
                ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId()
                : readFile(UDID_FILE_NAME);
        return udid;
    }

    // 保存传入的udid，供无权限时读取
    private String writeUDID(JSONObject data){
        // Stores the "udid" value for getUDID to read when the permission is missing. An empty
        // string skips the write but still yields "true", and the write's boolean result is not
        // checked. Only a missing key or another exception gives "false".
        try {
            String udid = data.getString(KEY_WRITEUDID);
            if(!udid.equals("") ){
                writeFile(UDID_FILE_NAME, udid.getBytes());
            }
        }catch (Exception e){
            return "false";
        }

        return "true";
    }

    /**
     * Returns a random UUID created on the first call and saved, so later calls read the same
     * value back; if the save fails, each call creates a new one. An empty saved file counts as
     * missing.
     */
    private String getUUID() {
        String uuid = readFile(UUID_FILE_NAME);
        if (uuid == null || uuid.equals("")) {
            uuid = UUID.randomUUID().toString();
            writeFile(UUID_FILE_NAME, uuid.getBytes());
        }
        return uuid;
    }

    /**
     * Reads versionName of the running package; a failed lookup and a null versionName both map to
     * "false".
     */
    private String getAppVersion() {
        PackageInfo packageInfo = null;
        String version = null;
        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0);
            if (packageInfo != null) {
                version = packageInfo.versionName;
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
            version = null;
        }
        return version == null ? "false" : version;
    }

    private String getSDKVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    private String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    private String getModel() {
        return Build.MODEL;
    }

    /**
     * An empty absolute path returns "false"; otherwise a trailing separator is added, so
     * "/a/cache" becomes "/a/cache/".
     */
    private String getCacheDir() {
        String dir = mContext.getCacheDir().getAbsolutePath();
        if (dir == null || dir.isEmpty()) {
            return "false";
        }
        return dir + File.separator;
    }

    /**
     * Builds the storage root plus TEMP_DIRECTORY and creates it if needed. TEMP_DIRECTORY already
     * ends in a slash, so the result ends in one too, like getCacheDir.
     */
    private String getTempDir() {
        String parent = Utils.getExternalStorageDirectory();
        if (parent == null || parent.isEmpty()) {
            return "false";
        }

        String dir = parent + File.separator + TEMP_DIRECTORY;
        if (!Utils.createDirectory(dir)) {
            return "false";
        }

        return dir;
    }

    /**
     * Read through getSystemProperties, so an unreadable property comes back as an empty string
     * rather than "false".
     */
    private String getBasebandVersion() {
        return getSystemProperties("gsm.version.baseband");
    }

    private String getSerialNo() {
        String serialNo = Build.SERIAL;
        // An empty serial and the literal "unknown" both map to "false"; any other value is
        // returned as is.
        if (serialNo.equals("") || serialNo.equals("unknown")) {
            serialNo = "false";
        }

        return serialNo;
    }

    private String getWifiInterface() {
        return getSystemProperties("wifi.interface");
    }

    /**
     * Resolves the file under the storage root and ZHUOYI_DIRECTORY; null means there is no
     * storage root or the file could not be read. Bytes are decoded with the platform default
     * charset, the same one writeFile's callers encode with, so values round-trip.
     */
    private static String readFile(String filename) {
        String parent = Utils.getExternalStorageDirectory();
        if (parent == null) {
            return null;
        }

        String dirPath = parent + File.separator + ZHUOYI_DIRECTORY;
        byte[] bytes = Utils.readFile(dirPath + File.separator + filename);
        return bytes != null ? new String(bytes) : null;
    }

    /**
     * Null content or a missing storage root returns false before touching disk; otherwise
     * Utils.writeFile receives the directory and file name separately.
     */
    private static boolean writeFile(String filename, byte[] buff) {
        if (buff == null) {
            return false;
        }

        String dirPath = Utils.getExternalStorageDirectory();
        if (dirPath == null) {
            return false;
        }

        dirPath += File.separator + ZHUOYI_DIRECTORY;
        return Utils.writeFile(dirPath, filename, buff);
    }

    /**
     * Formats the wlan0 hardware address as lowercase hex pairs joined by colons, so bytes 0x0a
     * and 0xff give "0a:ff". Any exception, such as no wlan0 interface, leaves the empty string.
     */
    private static String getMacAddress() {
        String macAddress = "";
        try {
            byte[] mac = NetworkInterface.getByName("wlan0").getHardwareAddress();
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) {
                    sb.append(":");
                }

                // %02x pads to two digits and prints a negative byte as its unsigned value, so -1
                // becomes "ff".
                sb.append(String.format("%02x", b));
            }

            macAddress = sb.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return macAddress;
    }

    /**
     * Calls the hidden SystemProperties.get(key, default) by reflection with an empty default; a
     * blank key or any reflection failure also gives "".
     */
    private static String getSystemProperties(String columnName) {
        if (columnName == null || columnName.equals("")) {
            return "";
        }

        String propStr = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method method = c.getMethod("get", String.class, String.class);
            propStr = (String)method.invoke(null, columnName, "");
        }
        catch (Exception e) {
            //ignore
        }

        return propStr;
    }

    /**
     * Shared by all instances. It is set before the dialog is posted and cleared by either button,
     * so repeated checks while the dialog is pending do not stack dialogs.
     */
    private static boolean isShowAlertDialog = false;

    // 需要申请的权限
    private static String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Used by reqWriteStoragePermission; PERMISSIONS above is the wider set requested by
     * getPermission.
     */
    private static String[] WRITE_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Returns "true" below Android M or once READ_PHONE_STATE is granted. Otherwise it returns
     * "false" at once and, if no dialog is pending, posts a dialog to the UI thread saying a guest
     * account needs the permission.
     */
    public String checkUDIDPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // The flag is set here, on the calling thread, rather than inside the runnable, so a
            // second call made before the UI thread runs already sees it.
            if (!isShowAlertDialog ) {
                isShowAlertDialog = true;
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(mContext )
                                .setTitle("退出")
                                .setMessage("游客账号需要开启授权或者使用账号登陆游戏！")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Requests only READ_PHONE_STATE, with request code 1; the
                                        // grant arrives later through the activity's permission
                                        // callback, so this check has already returned "false".
                                        String[] reqPermissons = {Manifest.permission.READ_PHONE_STATE};
                                        ActivityCompat.requestPermissions(mContext , reqPermissons, 1);
                                        isShowAlertDialog = false;
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        isShowAlertDialog = false;
                                    }
                                })
                                .show();
                    }
                });
            }
            return "false";
        }

        return "true";
    }

    // 请求权限
    public String getPermission() {
        // The request is asynchronous and its outcome is not awaited, so "true" only means the
        // request was made, or was skipped below M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(mContext , PERMISSIONS, 1);
        }

        return "true";
    }

    // 高版本兼容的拿到xx的Uri地址
    public static Uri getPathUri(Context context,String path){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context,context.getPackageName() + ".fileProvider", new File(path));
        }else {
            return  Uri.fromFile(new File(path));
        }
    }

    // 安装App
    public String installApk(JSONObject data){
        // Delegates to dealInstallApk, which takes the APK path from the apkfilePath key.
        return dealInstallApk(data);
    }
    public String dealInstallApk(JSONObject data) {
        // The VIEW action with the package-archive MIME type hands the file to the system
        // installer; FLAG_ACTIVITY_NEW_TASK allows starting it from a non-activity context.
        Intent install = new Intent("android.intent.action.VIEW");
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // From N the installer reads the file through temporary URI grants rather than file
            // permissions; an empty path returns "false" before any URI is made.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                String packagePath = data.getString(KEY_APKFILE_NAME);
                if (TextUtils.isEmpty(packagePath)) {
                    return "false";
                }
                // 临时授予Uri读写权限
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                install.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                install.setDataAndType(Getter.getPathUri(mContext,packagePath), "application/vnd.android.package-archive");
            }else {
                String packagePath = data.getString(KEY_APKFILE_NAME);
                // 安装器以其他应用身份读取apk: 只开放apk及files下通往它的目录
                String filesDir = mContext.getFilesDir().getPath();
                // Below N the installer opens the file directly as another app. The APK and each
                // parent still under the files directory are therefore made world-readable and
                // searchable. With files dir "/d/files" and path "/d/files/dl/a.apk", a.apk, dl
                // and files are opened, and the loop stops at "/d".
                for (File file = new File(packagePath); file.getPath().startsWith(filesDir); file = file.getParentFile()) {
                    file.setReadable(true, false);
                    file.setExecutable(true, false);
                }
                install.setDataAndType(Uri.fromFile(new File(packagePath)), "application/vnd.android.package-archive");
            }

            mContext.startActivity(install);
            return "true";

        } catch (Exception e) {
            e.printStackTrace();
            return "false";
        } catch (Error e) {
            e.printStackTrace();

            return "false";
        }

    }

    /**
     * Below Android M the permission is granted at install, so "true" is returned without a check;
     * data is not read.
     */
    public  String isWriteStoragePermission(JSONObject data){
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED ? true : false;
        }
        return hasPermission ? "true":"false";
    }

    public String reqWriteStoragePermission(JSONObject data){
        // 请求权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asynchronous like getPermission, so the "true" below only means the request was
            // issued.
            ActivityCompat.requestPermissions(mContext , WRITE_PERMISSIONS, 1);
        }

        return "true";

    }


    /**
     * Overwrites transferAct.txt in a "zyact" folder at the storage root with the UTF-8 bytes of
     * transferMsg. The folder is created first if absent; a missing key or an I/O failure returns
     * "false".
     */
    public String writeTransferAccount(JSONObject data){
        File zyact = new File(Environment.getExternalStorageDirectory(), "zyact");
        if(!zyact.exists()){
            zyact.mkdir();
        }
        String filePath = Environment.getExternalStorageDirectory() + File.separator + "zyact" + File.separator + "transferAct.txt";
        File file = new File(filePath);
        FileOutputStream fileOutputStream  = null ;
        try {
            String transferMsg = data.getString(KEY_TRANSFERF_MSG);
            if(!file.exists()){
                file.createNewFile();
            }
            // Opening without append truncates the file, so each call replaces the previous
            // message.
            fileOutputStream = new FileOutputStream(file);
            byte[] buff = transferMsg.getBytes("utf-8");

            fileOutputStream.write(buff);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return "false";
        }

        return  "true";
    }

    /**
     * Returns the whole file decoded as UTF-8, or an empty string when the file is absent or
     * reading fails; the data argument is not read.
     */
    public String readTransferAccount(JSONObject data){
        String filePath = Environment.getExternalStorageDirectory() + File.separator + "zyact" + File.separator + "transferAct.txt";
        File file = new File(filePath);
        FileInputStream fileInputStream  = null ;
        try {
            if(file.exists()) {
                fileInputStream = new FileInputStream(file);
                byte[] buff = new byte[fileInputStream.available()];
                fileInputStream.read(buff);
                fileInputStream.close();
                return new String(buff, "utf-8") ;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return  "";
    }

    /**
     * Removes the whole "zyact" folder recursively and reports "true" even when nothing was
     * deleted.
     */
    public String delTransferAccount(JSONObject data){
        deleteDirectory(Environment.getExternalStorageDirectory() + File.separator + "zyact");
        return "true";
    }

    /**
     * True only when the path is an existing regular file and File.delete succeeds; directories
     * are left to deleteDirectory.
     */
    private boolean deleteSingleFile(String filePath) {
        boolean result;
        //如果路径filePath所表示的文件不存在，或者存在但是不是文件则直接返回false
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            if (file.delete()) {//成功
                result = true;
            } else {
                result = false;
            }
        }else{
            result = false;
        }
        return result;
    }

    private boolean deleteDirectory(String filePath) {
        boolean result = true;
        String dirPath;
        //使用File.separator是考虑到在windows与linux下路径分隔符会不一样，使用这个变量代表一个平台相关的分隔符
        if (filePath.endsWith(File.separator)) {
            dirPath = filePath;
        } else {
            dirPath = filePath + File.separator;
        }
        // A trailing separator is ensured first, so "x/zyact" and "x/zyact/" resolve alike; a
        // missing path or a plain file returns false.
        File file = new File(dirPath);
        //如果路径filePath表示的不是一个目录，或者文件夹不存在，则返回false
        if (!file.exists() || !file.isDirectory()) {
            return false;
        }else{
            //遍历文件夹所有的文件，逐个删除
            final File[] files = file.listFiles();
            // Children are removed first, depth first, because File.delete refuses a non-empty
            // directory. The loop stops at the first failure and leaves the remaining entries in
            // place.
            for (int i = 0; i < files.length; ++i) {
                if(files[i].isFile()){
                    result=deleteSingleFile(files[i].getAbsolutePath());
                    if(result==false){
                        break;
                    }
                }else if(files[i].isDirectory()){
                    result = deleteDirectory(files[i].getAbsolutePath());
                    if(result ==false){
                        break;
                    }
                }
            }
            //删除（空）目录自己
            if(result ==false){
                // The directory itself is deleted only after every child has been removed.
                return false;
            }else if(file.delete()){
                return  true;
            } else{
                return false;
            }
        }
    }



}
