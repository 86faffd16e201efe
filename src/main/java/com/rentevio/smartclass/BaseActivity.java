/*
 * Base activity that wakes and unlocks the screen whenever it is created or reused, and tracks
 * through canUpdateUI whether it is in the foreground. Work passed to handleTaskInForeground runs
 * at once while that flag is true. Otherwise it waits in pendingTasks until onPostResume drains
 * it. onPostResume also attaches this page to the EventHandler whose class came in the launch
 * intent, and on API 29+ may send a broadcast to hide the status bar. Helpers cover immersive
 * mode, the soft keyboard, camera capture and file picking, and the back key is offered to
 * BaseFragment children before the activity acts on it.
 */
package com.rentevio.smartclass;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.os.EnvironmentCompat;
import androidx.fragment.app.Fragment;

import com.rentevio.common.utils.Util;
import com.rentevio.smartclass.core.EventHandler;
import com.rentevio.smartclass.core.IRemoteControl;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity基类
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Intent extra key. The launcher may store a Class of an EventHandler subclass under it, and
     * onCreate reads it back.
     */
    public static final String ATTACH_EVENT_HANDLER = "internal_attach_event_handler";

    // 是否可以更新UI
    private boolean canUpdateUI;
    /**
     * Runnables deferred while canUpdateUI is false. The list is created on first use, guarded by
     * pendingTaskLock, and emptied in onPostResume.
     */
    private List<Runnable> pendingTasks;
    private final Object pendingTaskLock = new Object();
    /**
     * Reflective handle to EventHandler.attachPage(Activity), looked up once and then reused on
     * every later resume.
     */
    private Method attachPageMethod;
    private Class<? extends EventHandler> clsEventHandler;
    /**
     * Null when not in immersive mode. Otherwise it holds the decor view's flags saved by
     * enterImmersiveMode, so exitImmersiveMode can restore them.
     */
    private Integer mSystemUiVisibility = null;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the first resume on API 29+, then caches Config's device check so it is asked
     * only once.
     */
    private Boolean linspirerDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flag is true from creation, so tasks handed over during onCreate and onStart run at
        // once instead of being queued.
        canUpdateUI = true;
        super.onCreate(savedInstanceState);
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // API 27+ exposes setTurnScreenOn; older versions need the window flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // Dismissing the keyguard needs API 26+ and the service. When either is missing, the
        // window flag is used as a fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && keyguardManager != null) {
            // 解锁
            keyguardManager.requestDismissKeyguard(this, null);
        } else {
            // 解除锁屏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        // 获取启动的activity携带的事件处理器
        Serializable serializable = getIntent().getSerializableExtra(ATTACH_EVENT_HANDLER);
        // Only a Class value is kept; anything else leaves clsEventHandler null, so onPostResume
        // skips the attach step.
        if (serializable instanceof Class) {
            this.clsEventHandler = (Class) serializable;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The activity is reused here, so wake and unlock are repeated. clsEventHandler is not
        // read again from the new intent and keeps its value from onCreate.
        setIntent(intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && keyguardManager != null) {
            // 解锁
            keyguardManager.requestDismissKeyguard(this, null);
        } else {
            // 解除锁屏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The action bar home/up button closes the activity instead of falling through to default
        // handling.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // Hides the keyboard of whichever view still has focus after super.finish().
        hideSoftInput();
    }

    @Override
    protected void onUserLeaveHint() {
        // Runs when the user leaves through Home, ahead of onPause, so tasks sent in that window
        // are queued rather than run.
        super.onUserLeaveHint();
        // 进入后台
        canUpdateUI = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 进入后台
        canUpdateUI = false;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        canUpdateUI = true;

        // Queued tasks run only after canUpdateUI is true again, so a task that calls
        // handleTaskInForeground itself runs at once instead of being queued again. They run from a
        // copy taken under the lock, so a task queued from another thread meanwhile is not lost.
        List<Runnable> tasks = null;
        synchronized (pendingTaskLock) {
            if (pendingTasks != null && pendingTasks.size() > 0) {
                tasks = new ArrayList<>(pendingTasks);
                pendingTasks.clear();
            }
        }
        if (tasks != null) {
            for (Runnable runnable : tasks) {
                runnable.run();
            }
        }

        // Each resume re-attaches this page to the handler that the remote control finds for the
        // saved class. attachPage is called by reflection with access forced, and failures are
        // only printed.
        if (clsEventHandler != null) {
            IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null) {
                EventHandler eventHandler = remoteControl.findEventHandler(clsEventHandler);
                if (eventHandler != null) {
                    if (attachPageMethod == null) {
                        try {
                            attachPageMethod = EventHandler.class.getDeclaredMethod("attachPage", Activity.class);
                            attachPageMethod.setAccessible(true);
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        }
                    }
                    if (attachPageMethod != null) {
                        try {
                            attachPageMethod.invoke(eventHandler, this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // 隐藏状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Only API 29+ reaches this, and the device check is cached in linspirerDevice after
            // the first call.
            if (linspirerDevice == null) {
                linspirerDevice = Config.isLinspirerDevice(this);
            }
            if (linspirerDevice) {
                Intent intent = new Intent("com.linspirer.edu.disablestatusbar");
                intent.setPackage("com.android.launcher3");
                sendBroadcast(intent);
            }
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Also reopens the flag at fragment resume, so tasks sent after this point run at once,
        // even before onPostResume drains the queue.
        canUpdateUI = true;
    }

    protected void hideNavigation() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Overwrites the window's systemUiVisibility with immersive plus hidden navigation.
        // Nothing is saved, so exitImmersiveMode does not undo this.
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        getWindow().setAttributes(params);
    }

    protected void enterImmersiveMode() {
        // Only the first call saves the current flags and applies the new ones. Repeat calls do
        // nothing until exitImmersiveMode clears the saved value, so the pre-immersive flags are
        // never overwritten.
        if (mSystemUiVisibility == null) {
            mSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            // 状态栏
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;
            // 导航栏
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            // 布局延伸到状态栏和导航栏区域
            flags = flags | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    protected void exitImmersiveMode() {
        if (mSystemUiVisibility != null) {
            getWindow().getDecorView().setSystemUiVisibility(mSystemUiVisibility);
            mSystemUiVisibility = null;
        }
    }

    protected void hideSoftInput() {
        // With no focused view there is no window token to target, so nothing happens.
        View focusedView = getWindow().getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) focusedView.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        }
    }

    public final boolean canUpdateUI() {
        return canUpdateUI;
    }

    protected final void handleTaskInForeground(Runnable runnable) {
        // In the foreground, a call from a background thread is posted to the UI thread and a call
        // on the main thread runs inline.
        if (canUpdateUI()) {
            // 在前台，执行任务
            if (Looper.myLooper() != Looper.getMainLooper()) {
                runOnUiThread(runnable);
            } else {
                runnable.run();
            }
        } else {
            // 在后台，不能执行任务，加入等待队列
            synchronized (pendingTaskLock) {
                // Checked again under the lock: onPostResume may have set the flag and drained the
                // queue after the first check, so posting here keeps the task from waiting for the
                // next resume.
                if (canUpdateUI) {
                    uiHandler.post(runnable);
                    return;
                }
                if (pendingTasks == null) {
                    pendingTasks = new ArrayList<>();
                }
                // Duplicates are found with equals, so the same Runnable sent twice while in the
                // background runs only once.
                if (!pendingTasks.contains(runnable)) {
                    pendingTasks.add(runnable);
                }
            }
        }
    }

    protected final Handler getUiHandler() {
        return uiHandler;
    }

    /**
     * Posts on the main looper without checking canUpdateUI, so the task runs even while the
     * activity is in the background.
     */
    protected final void runOnUiThreadDelayed(Runnable runnable, long delayMillis) {
        uiHandler.postDelayed(runnable, delayMillis);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Fragments are asked in fragment manager order. The first BaseFragment returning true
        // consumes the key; otherwise normal back handling follows. Escape is always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 让Fragment处理返回键事件
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof BaseFragment) {
                    BaseFragment baseFragment = (BaseFragment) fragment;
                    if (baseFragment.onBackPressed()) {
                        return true;
                    }
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            // 屏蔽ESC键事件
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Nullable
    public Uri startCaptureActivityForResult(int requestCode) {
        // Returns the Uri the photo will be written to, or null if no target could be made or no
        // camera app exists. API 29+ uses a new MediaStore row; older versions use a file in the
        // Camera dir.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri photoUri = createImageUri(this);
            if (photoUri != null) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                try {
                    startActivityForResult(intent, requestCode);
                    return photoUri;
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("\u62cd\u7167\u51fa\u9519", "photoUri is null");
            }
        } else {
            File file = createImageFile(this);
            if (file != null) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri imguri;
                // Above API 23 the camera gets a CFileProvider content Uri with a read grant,
                // while lower levels pass the raw file Uri.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    imguri = CFileProvider.getUriForFile(this, CFileProvider.getAuthority(this), file);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }else{
                    imguri = Uri.fromFile(file);
                }
                try {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imguri);
                    startActivityForResult(intent, requestCode);
                    return Uri.fromFile(file);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("\u62cd\u7167\u51fa\u9519", "file is null");
            }
        }
        return null;
    }

    static Uri createImageUri(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        // The image row goes to external media when storage is mounted, otherwise to internal
        // media. The insert has empty values, so the row is created first and filled by the
        // camera.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        } else {
            return contentResolver.insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, new ContentValues());
        }
    }

    static File createImageFile(Context context) {
        File dst = Config.getFilesDir(context, "Camera");
        // The directory must exist or be created. The file name comes from
        // Util.addDateTime("IMG_") plus .jpg, and the file is returned only if its storage reports
        // mounted.
        if (dst.isDirectory() || dst.mkdirs()) {
            File file = new File(dst, Util.addDateTime("IMG_") + ".jpg");
            String state = EnvironmentCompat.getStorageState(file);
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                return file;
            }
        } else {
            Log.e("\u521b\u5efa\u76ee\u5f55\u5931\u8d25", dst.getAbsolutePath());
        }
        return null;
    }

    public void showFileChooser(int requestCode, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Null or empty means any type. Image and video types switch to ACTION_PICK, which drops
        // the openable category; other types keep GET_CONTENT with the given type.
        if (mimeType == null || mimeType.isEmpty()) {
            intent.setType("*/*");
        } else if (mimeType.startsWith("image/") || mimeType.startsWith("video/")) {
            intent = new Intent(Intent.ACTION_PICK);
            intent.setType(mimeType);
        } else {
            intent.setType(mimeType);
        }
        startActivityForResult(intent, requestCode);
    }

}
