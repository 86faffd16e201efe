/*
 * Base fragment that runs UI work only while it is resumed and added, queuing it otherwise and
 * running the queue in onResume. Changes to the user-visible hint become onUserVisible or
 * onUserInvisible calls routed through that same queue, so they fire only once the fragment can
 * touch its views. An invisible call is sent only after a visible one. Camera capture and file
 * picking follow BaseActivity's helpers, and onBackPressed lets BaseActivity offer the back key
 * here first.
 */
package com.rentevio.smartclass;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragment extends Fragment {

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Runnables deferred while canUpdateUI() is false. The list is created lazily, guarded by
     * uiTaskLock, and drained in onResume.
     */
    private List<Runnable> ListUiTask;
    private final Object uiTaskLock = new Object();
    /**
     * True after a visible hint, so an invisible hint only causes a callback if a visible one came
     * first.
     */
    private boolean hasStarted = false;
    /**
     * Set only by the base onUserVisible/onUserInvisible, so overrides must call super to keep
     * isVisibleToUser() correct.
     */
    private boolean isVisibleToUser;

    protected final Handler getUiHandler() {
        return uiHandler;
    }

    protected final void handleTaskInForeground(Runnable runnable) {
        if (canUpdateUI()) {
            // 在前台，执行任务
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // Unlike BaseActivity, a call from a background thread is posted through
                // uiHandler.
                uiHandler.post(runnable);
            } else {
                runnable.run();
            }
        } else {
            // 在后台，不能执行任务，加入等待队列
            synchronized (uiTaskLock) {
                // A second check under the lock covers a resume between the first check and taking
                // the lock; the task is posted so it is not left waiting for the next resume.
                if (canUpdateUI()) {
                    uiHandler.post(runnable);
                    return;
                }
                if (ListUiTask == null) {
                    ListUiTask = new ArrayList<>();
                }
                // A Runnable already queued, by equals, is not added again.
                if (!ListUiTask.contains(runnable)) {
                    ListUiTask.add(runnable);
                }
            }
        }
    }

    protected final boolean canUpdateUI() {
        // Being resumed alone is not enough; the fragment must also be attached to its activity.
        return isResumed() && isAdded();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tasks are copied and cleared under the lock, then run outside it, so a task that queues
        // more work does not modify the list being iterated.
        List<Runnable> tasks = null;
        synchronized (uiTaskLock) {
            if (ListUiTask != null && ListUiTask.size() > 0) {
                tasks = new ArrayList<>(ListUiTask);
                ListUiTask.clear();
            }
        }
        if (tasks != null) {
            for (Runnable runnable : tasks) {
                runnable.run();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A visible hint sent before the fragment is resumed waits in the queue, so onUserVisible
        // runs on the next onResume.
        if (isVisibleToUser) {
            hasStarted = true;
            handleTaskInForeground(new Runnable() {
                @Override
                public void run() {
                    onUserVisible();
                }
            });
        } else if (hasStarted) {
            hasStarted = false;
            handleTaskInForeground(new Runnable() {
                @Override
                public void run() {
                    onUserInvisible();
                }
            });
        }
    }

    public final boolean isVisibleToUser() {
        return isVisibleToUser;
    }

    protected void onUserVisible() {
        isVisibleToUser = true;
        Log.i(BaseFragment.this.getClass().getSimpleName(), "\u5f00\u59cb\u663e\u793a\u754c\u9762");
    }

    protected void onUserInvisible() {
        isVisibleToUser = false;
        Log.i(BaseFragment.this.getClass().getSimpleName(), "\u7ed3\u675f\u663e\u793a\u754c\u9762");
    }

    @Nullable
    public Uri startCaptureActivityForResult(int requestCode) {
        // Returns null when the fragment is detached and has no context.
        Context cx = getContext();
        if (cx == null) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Uses the same Uri and file helpers as BaseActivity, and returns the same kind of
            // Uri.
            Uri photoUri = BaseActivity.createImageUri(cx);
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
            File file = BaseActivity.createImageFile(cx);
            if (file != null) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri imguri;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    imguri = CFileProvider.getUriForFile(cx, CFileProvider.getAuthority(cx), file);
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

    protected void showFileChooser(int requestCode, String mimeType) {
        // Same type rules as BaseActivity.showFileChooser, but the result comes back to this
        // fragment's onActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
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

    /**
     * BaseActivity.onKeyUp calls this on the back key; returning true consumes the key, and the
     * default false leaves it to the activity.
     */
    public boolean onBackPressed() {
        return false;
    }

}
