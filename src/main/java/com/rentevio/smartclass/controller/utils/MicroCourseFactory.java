/*
 * Manages a separate companion app: it checks whether that app is installed and at what version,
 * installs it from an APK bundled in this app's assets, and launches its main screen. Installation
 * runs on a worker thread that copies the asset into a ".temp" folder under the cache directory.
 * The copied file is then posted to the main thread, where it is opened with the APK MIME type.
 * The static helpers work directly from a Context; only install(Context) creates an instance and
 * starts the thread.
 */
package com.rentevio.smartclass.controller.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.rentevio.smartclass.CFileProvider;
import com.rentevio.smartclass.controller.fm.FileViewer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MicroCourseFactory extends Thread {

    /**
     * Serves both as the lowest installed versionCode that needs no update and as part of the
     * asset name, "com.rentevio.microcoursefactory_7.apk".
     */
    private static final int VERSION_CODE = 7;
    private static final String PACKAGE_NAME = "com.rentevio.microcoursefactory";

    private final Context context;

    private MicroCourseFactory(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        // The class lock makes two install threads copy and open the APK one after the other, not
        // at once.
        synchronized (MicroCourseFactory.class) {
            installCoreLibrary();
        }
    }

    /**
     * Returns 0 when the package is not installed, because NameNotFoundException is caught.
     */
    public static int getVersion(Context context) {
        int cur_versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
            cur_versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return cur_versionCode;
    }

    private boolean needUpdate() {
        int cur_versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
            cur_versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // An installed versionCode of 5 gives true, a missing package counts as 0 and gives true,
        // and 7 or higher gives false.
        return VERSION_CODE > cur_versionCode;
    }

    private void installCoreLibrary() {
        InputStream inputStream = null;
        File download = null;
        // The copy is attempted only when external storage reports MEDIA_MOUNTED; the target
        // itself is the app's cache directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            download = context.getCacheDir();
        }
        if (download != null) {
            if (download.isDirectory() || download.mkdirs()) {
                // copyFileTo creates the ".temp" subfolder when it is missing.
                final File apk = new File(download, ".temp/" + PACKAGE_NAME + "_" + VERSION_CODE + ".apk");
                try {
                    try {
                        // The inner finally closes the asset stream whether or not the copy
                        // succeeds; an IOException from opening or closing is caught by the outer
                        // try.
                        inputStream = this.context.getAssets().open(PACKAGE_NAME + "_" + VERSION_CODE + ".apk");
                        if (copyFileTo(inputStream, apk)) {
                            install(apk);
                        }
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void install(File apk) {
        // run() is on a worker thread, so opening the file is posted to the main looper and done
        // by CFileProvider.openFile.
        new Handler(Looper.getMainLooper()).post(() -> CFileProvider.openFile(context, apk, "application/vnd.android.package-archive"));
    }

    /**
     * Returns false if the target is a directory or its parent cannot be created. It leaves the
     * input stream open for the caller to close.
     */
    private static boolean copyFileTo(InputStream inputStream, File dstFile) {
        if (dstFile.isDirectory()) {
            return false;
        }
        final File parent = dstFile.getParentFile();
        if (parent.exists() || parent.mkdirs()) {
            FileOutputStream fos = null;
            int c;
            try {
                fos = new FileOutputStream(dstFile);
                byte[] buff = new byte[1024];  //buffer for streaming data
                while ((c = inputStream.read(buff)) != -1) {
                    fos.write(buff, 0, c);
                }
                fos.flush();
                fos.close();
                return true;
            } catch (IOException e) {
                // A copy that fails partway is closed and deleted, so a truncated APK is never
                // passed on to install.
                e.printStackTrace();
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                if (dstFile.exists()) {
                    dstFile.delete();
                }
                return false;
            }
        }
        return false;
    }

    /**
     * 启动 MicroCourseFactory
     *
     * @param activity 请求启动的 Activity
     * @param root     根目录
     */
    public static void openMain(Activity activity, File root) {
        // An explicit intent to the companion app's MainActivity. It passes this app's package
        // name, the root folder as a Serializable File, and FileViewer's class name.
        final Intent intent = new Intent();
        intent.setClassName(PACKAGE_NAME, "com.rentevio.microcoursefactory.MainActivity");
        intent.putExtra("come_from", activity.getApplicationContext().getPackageName());
        intent.putExtra("root_dir", root);
        intent.putExtra("file_chooser", FileViewer.class.getName());
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * MicroCourseFactory 是否已经安装
     *
     * @param context Context
     * @return 是否已经安装
     */
    public static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * 安装 MicroCourseFactory
     *
     * @param context Context
     */
    public static void install(Context context) {
        // Copying and installing happen only when the installed version is older than
        // VERSION_CODE.
        final MicroCourseFactory mcf = new MicroCourseFactory(context);
        // 拷贝、安装 apk
        if (mcf.needUpdate()) {
            mcf.start();
        }
    }

    /**
     * 检查 assets 中是否存在MicroCourseFactory安装包
     *
     * @param context Context
     * @return 是否存在
     */
    public static boolean existsApk(Context context) {
        return exists(context, PACKAGE_NAME + "_" + VERSION_CODE + ".apk");
    }

    private static boolean exists(Context context, String fileName) {
        try {
            // Only the asset root is listed, and a name must match exactly; the result is false
            // when listing fails.
            String[] names = context.getAssets().list("");
            if (names != null && names.length > 0) {
                for (String item : names) {
                    if (fileName.equals(item)) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
