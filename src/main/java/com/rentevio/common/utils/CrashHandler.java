package com.rentevio.common.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each uncaught exception to a dated log file in the log folder, then hands it on to the
 * handler that was installed before.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    /**
     * Created lazily by getInstance.
     */
    private static CrashHandler instance;

    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;
    private File logDir;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        // Without this check a second init would store this handler as its own predecessor, and
        // every crash would loop back into it.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public void setLogDir(File logDir) {
        this.logDir = logDir;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The log folder set by setLogDir comes first, then the cache folder. Without either
        // nothing is written.
        File dir = logDir != null ? logDir : (context != null ? context.getCacheDir() : null);
        if (dir != null && (dir.isDirectory() || dir.mkdirs())) {
            // Names have one-second resolution, so two crashes in the same second write to the
            // same file, and the second overwrites the first.
            String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            try (PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, "crash_" + name + ".log")))) {
                writer.println(Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
                writer.println("thread " + thread.getName());
                ex.printStackTrace(writer);
            } catch (Exception e) {
                Log.e(TAG, "could not write the crash log", e);
            }
        }
        // The crash is passed on after the log is written, so the earlier handler sees it last.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
