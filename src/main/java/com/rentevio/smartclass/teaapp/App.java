/*
 * Application subclass that sets up the app when the process starts. onCreate first stores itself
 * in a static weak reference so that getWorkingDirectory can resolve storage paths. It then sets
 * up crash logging, the YKController switches, the three numeric settings and the icons, installs
 * a UCrop-based image cropper, starts the controller service, and configures AutoSize screen
 * adaptation. getWorkingDirectory depends on that reference, so it can only be called once
 * onCreate has run. onConfigurationChanged applies density scaling again whenever the orientation
 * changes.
 */
package com.rentevio.smartclass.teaapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.rentevio.common.utils.CrashHandler;
import com.rentevio.smartclass.RegisterManager;
import com.rentevio.smartclass.controller.YKController;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.lang.ref.WeakReference;

import me.jessyan.autosize.AutoSizeCompat;
import me.jessyan.autosize.AutoSizeConfig;

public class App extends Application {
    /**
     * Set in onCreate and null before then, so getWorkingDirectory would throw
     * NullPointerException if it were called earlier.
     */
    private static WeakReference<App> wApp;

    /**
     * Picks a Documents directory. On Android 10 (Q) and later it uses the app-specific external
     * Documents folder. On earlier versions it uses a WORKING_DIRECTORY subfolder of the public
     * Documents folder, but only while external storage is mounted. If neither gives a path, it
     * falls back to Documents under the internal files dir. The directory itself is not created
     * here.
     */
    static File getWorkingDirectory() {
        Context context = wApp.get();
        File workingDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            workingDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        } else {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                File dst = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                workingDir = new File(dst, BuildConfig.WORKING_DIRECTORY);
            } else {
                workingDir = null;
            }
        }
        // getExternalFilesDir returns null when shared storage is unavailable, so both branches
        // can end up in this internal-storage fallback.
        if (workingDir == null) {
            workingDir = new File(context.getFilesDir(), Environment.DIRECTORY_DOCUMENTS);
        }
        Log.i("文件根目录", workingDir.getAbsolutePath());
        return workingDir;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned before anything below calls getWorkingDirectory, which dereferences
        // wApp.
        wApp = new WeakReference<>(this);

        RegisterManager.getInstance(this);// 获取注册码

        CrashHandler crash = CrashHandler.getInstance();
        // 注册crashHandler
        crash.init(this);
        // 日志保存在指定位置
        crash.setLogDir(new File(getWorkingDirectory(), "Logs"));

        // With the shown BuildConfig, micro-course recording is off, remote recording is on and
        // the broadcast interlock is off.
        YKController.isPrimary = true;
        YKController.StudentServiceEnabled = true;
        YKController.MicroCourseRecorderEnabled = BuildConfig.ENABLE_MICRO_COURSE;
        YKController.RemoteRecorderEnabled = BuildConfig.ENABLE_RECORDER;

        //设置是否将自动开启的广播模式与微视频或直播功能互锁
        YKController.BroadcastFollowMiracast = BuildConfig.ENABLE_BROADCAST_FOLLOW_MIRACAST;

        YKController.config(
                37453,
                37452,
                39108);

        YKController.ToolCollapseIcon = R.mipmap.ic_tools_expand;
        YKController.ToolExpandIcon = R.mipmap.ic_tools_collapse;

        // Each crop is written to a new file under .temp in the working directory. Both start
        // methods return false without launching UCrop when that folder cannot be created.
        // onCropImageResult turns the crop activity's result into the output Uri.
        YKController.getInstance().setImageCropper(new YKController.IImageCrop() {
            @Override
            public boolean onCropImageFromActivity(Activity activity, Uri uri) {
                File workingDir = new File(getWorkingDirectory(), ".temp");
                if (workingDir.isDirectory() || workingDir.mkdirs()) {
                    // System.nanoTime makes the file name differ between crops, for example
                    // crop_123456789.jpg, so earlier results are not overwritten.
                    File cropFile = new File(workingDir, "crop_" + System.nanoTime() + ".jpg");
                    UCrop.Options op = new UCrop.Options();
                    // SCALE is passed for all three tab arguments, so every tab gets the same
                    // gesture setting.
                    int mode = UCropActivity.SCALE;
                    op.setAllowedGestures(mode, mode, mode);
                    UCrop.of(uri, Uri.fromFile(cropFile))
                            .withOptions(op)
                            .start(activity);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onCropImageFromFragment(Activity activity, Fragment fragment, Uri uri) {
                File workingDir = new File(getWorkingDirectory(), ".temp");
                if (workingDir.isDirectory() || workingDir.mkdirs()) {
                    File cropFile = new File(workingDir, "crop_" + System.nanoTime() + ".jpg");
                    UCrop.Options op = new UCrop.Options();
                    int mode = UCropActivity.SCALE;
                    op.setAllowedGestures(mode, mode, mode);
                    UCrop.of(uri, Uri.fromFile(cropFile))
                            .withOptions(op)
                            .start(activity, fragment);
                    return true;
                }
                return false;
            }

            @Override
            public Uri onCropImageResult(int requestCode, int resultCode, Intent data) {
                // Returns null for other request codes, for a cancelled crop, for a null Intent,
                // and after printing a crop error, so callers must handle null.
                if (requestCode == UCrop.REQUEST_CROP) {
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        return UCrop.getOutput(data);
                    } else if (resultCode == UCrop.RESULT_ERROR && data != null) {
                        Throwable err = UCrop.getError(data);
                        if (err != null) err.printStackTrace();
                    }
                }
                return null;
            }
        });
        // Called after the switches, settings, icons and cropper are in place.
        YKController.getInstance().startService(this, getWorkingDirectory(), true);

        AutoSizeConfig.getInstance()
                // 以宽度为基准进行适配
                .setBaseOnWidth(true)
                // 不使用设备完整尺寸
                .setUseDeviceSize(false)
                // 支持自定义 Fragment 的适配参数
                .setCustomFragment(true)
                .setLog(false);
        // Startup scaling uses the design width, which matches the landscape branch below.
        AutoSizeCompat.autoConvertDensityBaseOnWidth(getResources(), AutoSizeConfig.getInstance().getDesignWidthInDp());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait passes the design height and landscape the design width as the width basis. For
        // example, with a 1280x800 dp design, portrait scales the screen to 800 dp across and
        // landscape to 1280 dp.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {//竖屏
            AutoSizeCompat.autoConvertDensityBaseOnWidth(getResources(), AutoSizeConfig.getInstance().getDesignHeightInDp());
        } else {//横屏
            AutoSizeCompat.autoConvertDensityBaseOnWidth(getResources(), AutoSizeConfig.getInstance().getDesignWidthInDp());
        }
    }
}
