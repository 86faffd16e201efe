/*
 * Lists one FTP directory with the inherited listFiles helper and reports to a listener on the
 * main thread. It posts onList before the listing starts and onResult with the directory and
 * entries after it ends.
 */
package com.rentevio.smartclass.controller.fm;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

final class FtpListTask extends FtpTask {

    /**
     * Both callbacks are delivered on the main thread through uiHandler.
     */
    interface ResultListener {
        void onList();

        void onResult(Uri ftpDirectory, List<FileInfo> files);
    }

    private final Uri ftpDirectory;
    private final Uri httpServer;
    private final ResultListener listener;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    FtpListTask(Context context, Uri ftpDirectory, Uri httpServer, ResultListener listener) {
        super(context);
        this.ftpDirectory = ftpDirectory;
        this.httpServer = httpServer;
        this.listener = listener;
    }

    @Override
    void execute() {
        // Posted before the listing begins, and to the same Handler as onResult, so onList always
        // reaches the listener first.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onList();
                }
            }
        });
        // Declared final so the result Runnable can capture it.
        final List<FileInfo> list = listFiles(ftpDirectory, httpServer);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onResult(ftpDirectory, list);
                }
            }
        });
    }
}
