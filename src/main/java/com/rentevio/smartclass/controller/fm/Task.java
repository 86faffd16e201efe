package com.rentevio.smartclass.controller.fm;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A file transfer run on its own thread (FileManager starts it), with an id, a progress of 0-100
 * and a cancel flag the work checks.
 */
public abstract class Task implements Runnable {
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private final long id = NEXT_ID.getAndIncrement();
    private final WeakReference<Context> wContext;
    private volatile int progress;
    private volatile boolean canceled;
    private volatile boolean done;

    public Task(Context context) {
        wContext = new WeakReference<>(context.getApplicationContext());
    }

    public long getId() {
        return id;
    }

    public Context getContext() {
        return wContext.get();
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isDone() {
        return done;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
    }

    abstract void execute();

    /**
     * Called once the work has ended, however it ended.
     */
    void release() {
    }

    @Override
    public final void run() {
        try {
            execute();
        } catch (RuntimeException e) {
            e.printStackTrace();
            canceled = true;
        } finally {
            release();
            done = true;
        }
    }
}
