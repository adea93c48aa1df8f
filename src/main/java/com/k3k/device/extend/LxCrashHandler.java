/*
 * Once init installs it as the process-wide default handler, each uncaught exception is first
 * written as a text report into a crash folder under the app's files directory. The report holds
 * the time, app version, device and stack trace. The exception is then passed to the handler that
 * was installed before; if there was none, nothing further happens after the report.
 */
package com.k3k.device.extend;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.k3k.lib.base.Utils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a report of every uncaught exception into the app's own storage, then hands the exception
 * on to the handler that was in place before.
 */
public class LxCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "LxCrashHandler";
    private static final String CRASH_DIRECTORY = "crash";
    private static final LxCrashHandler INSTANCE = new LxCrashHandler();

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private LxCrashHandler() {
    }

    public static LxCrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * The handler is installed here, only after mContext is set, so a report written through this
     * path has its context.
     */
    public void init(Context context) {
        mContext = context;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // a second init must not make this handler its own previous one
        if (previous != this) {
            mDefaultHandler = previous;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        saveReport(ex);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveReport(Throwable ex) {
        StringWriter report = new StringWriter();
        PrintWriter writer = new PrintWriter(report);
        // Locale.US keeps the timestamp in ASCII digits whatever the device's locale is.
        writer.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        // A failed version lookup only turns this line into "unknown"; the rest of the report is
        // still written.
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            writer.println("version: " + info.versionName + " (" + info.versionCode + ")");
        } catch (Exception e) {
            writer.println("version: unknown");
        }
        writer.println("device: " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
        ex.printStackTrace(writer);
        writer.flush();

        String directory = new File(mContext.getFilesDir(), CRASH_DIRECTORY).getAbsolutePath();
        // The millisecond timestamp gives each crash its own file, so earlier reports are kept.
        String filename = "crash-" + System.currentTimeMillis() + ".log";
        if (!Utils.writeFile(directory, filename, report.toString().getBytes())) {
            Log.e(TAG, "Failed to write crash report");
        }
    }
}
