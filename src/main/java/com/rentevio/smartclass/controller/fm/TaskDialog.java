package com.rentevio.smartclass.controller.fm;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Shows a transfer's progress with a cancel button until the task ends, then tells the screen
 * that opened it (when it implements OnTaskStateListener) how it ended.
 */
public class TaskDialog extends Dialog {
    /**
     * The dialog reads the task's state every 200 ms on the main thread instead of being called
     * back.
     */
    private static final long POLL_MILLIS = 200;

    public interface OnTaskStateListener {
        void onDownloadSuccess(Task task);

        void onUploadSuccess(Task task);

        void onDownloadCanceled(Task task);

        void onUploadCanceled(Task task);
    }

    private final long taskId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProgressBar progressBar;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            Task task = FileManager.getInstance().findTask(taskId);
            // A task FileManager no longer knows just closes the dialog, with no outcome reported.
            if (task == null) {
                dismiss();
                return;
            }
            progressBar.setProgress(task.getProgress());
            if (task.isDone()) {
                // Dismissed before the listener runs, so the listener can show something else.
                dismiss();
                notifyDone(task);
            } else {
                handler.postDelayed(this, POLL_MILLIS);
            }
        }
    };

    /**
     * Not cancelable, so back or an outside tap cannot hide the dialog while the task runs. Only
     * the task ending closes it.
     */
    public TaskDialog(Context context, long taskId) {
        super(context);
        this.taskId = taskId;
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels: at density 2 this is 32 px.
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        layout.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        // Only raises the flag. The dialog stays until the task notices it and finishes.
        cancel.setOnClickListener(v -> {
            Task task = FileManager.getInstance().findTask(taskId);
            if (task != null) {
                task.cancel();
            }
        });
        layout.addView(cancel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.post(poll);
    }

    @Override
    protected void onStop() {
        // Polling stops while the dialog is hidden and onStart resumes it, so the listener only
        // hears of the end while the dialog is shown.
        super.onStop();
        handler.removeCallbacks(poll);
    }

    private void notifyDone(Task task) {
        // The dialog's context may wrap the screen that opened it, so the wrapper chain is
        // unwrapped until a listener is found. If none is found, nothing is reported.
        Context context = getContext();
        while (!(context instanceof OnTaskStateListener) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof OnTaskStateListener)) {
            return;
        }
        OnTaskStateListener listener = (OnTaskStateListener) context;
        // Every task that is not an FtpUploadTask is reported as a download.
        boolean upload = task instanceof FtpUploadTask;
        // A cancel request counts as cancelled even if the work had already completed.
        if (task.isCanceled()) {
            if (upload) {
                listener.onUploadCanceled(task);
            } else {
                listener.onDownloadCanceled(task);
            }
        } else if (upload) {
            listener.onUploadSuccess(task);
        } else {
            listener.onDownloadSuccess(task);
        }
    }
}
