/*
 * Base for file operations that shows their progress in a horizontal ProgressDialog. Each start,
 * progress and stop callback first calls the superclass, then posts its dialog work to the
 * handler. The dialog is therefore created, updated and dismissed in that order on the handler's
 * thread. Subclasses supply start and cancel, and the dialog only appears when a Context was
 * given.
 */
package com.rentevio.smartclass.fss.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import androidx.annotation.StringRes;

import com.rentevio.smartclass.fss.AbsFileOperationState;

import java.lang.ref.WeakReference;

/**
 * 文件操作类
 */
abstract class FileTask extends AbsFileOperationState {
    private final WeakReference<Context> wContext;
    private final Handler handler;
    private final int title;
    private ProgressDialog dialog;

    FileTask(Context context, Handler handler, @StringRes int title) {
        this.wContext = new WeakReference<>(context);
        this.handler = handler;
        this.title = title;
    }

    /**
     * Without a Context, getContext returns null, so no dialog is ever shown and progress updates
     * find no dialog to change.
     */
    FileTask(Handler handler) {
        this.wContext = null;
        this.handler = handler;
        this.title = 0;
    }

    abstract void start();

    abstract void cancel();

    Context getContext() {
        return this.wContext != null ? wContext.get() : null;
    }

    private void showProgressDialog() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                dialog = new ProgressDialog(context);
                dialog.setTitle(title);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setIndeterminate(false);
                dialog.setCanceledOnTouchOutside(false);
                // Cancelling the dialog, for example with the back key, cancels the operation
                // through the subclass.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        FileTask.this.cancel();
                    }
                });
                dialog.show();
            }
        });
    }

    private void hideProgressDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Null when no dialog was shown or it was already dismissed.
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
    }

    private void updateProgress(final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.setProgress(progress);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        showProgressDialog();
    }

    @Override
    public void onProgress(int progress) {
        super.onProgress(progress);
        updateProgress(progress);
    }

    @Override
    public void onStop() {
        super.onStop();
        hideProgressDialog();
    }

    /**
     * Posts to the same handler as the dialog work, so an action queued inside a callback runs
     * after that callback's dialog change.
     */
    public void runOnUiThread(Runnable action) {
        handler.post(action);
    }
}
