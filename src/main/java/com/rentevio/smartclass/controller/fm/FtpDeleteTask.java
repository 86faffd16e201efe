/*
 * Deletes a list of FTP files and folders one after another with the inherited delete helpers,
 * reporting percentage progress after each one.
 */
package com.rentevio.smartclass.controller.fm;

import android.content.Context;
import android.util.Log;

import java.util.List;

public final class FtpDeleteTask extends FtpTask {

    private static final String TAG = "FtpDeleteTask";

    private List<XFile> sources;

    public FtpDeleteTask(Context context, List<XFile> sources) {
        super(context);
        this.sources = sources;
    }

    @Override
    public void execute() {
        int total = sources.size();
        int progress = 0;

        Log.d(TAG, "start...");
        for (XFile source : sources) {
            if (source.isDirectory()) {
                deleteFolder(source.getUri());
            } else {
                delete(source.getUri());
            }
            progress += 1;
            // Integer division: with 3 items the progress goes 33, 66, 100; an empty list never
            // enters the loop, so no division takes place.
            setProgress(progress * 100 / total);
        }
        Log.d(TAG, "stop...");
    }

}
