/*
 * Downloads FTP files and folders into a local folder, and can delete each source once its
 * download succeeds. execute first sums the remote sizes to drive byte-based progress. It then
 * downloads each item, passing itself as the transfer listener so transferred() advances the
 * progress. For every processed item it posts the local file to the main thread for a media scan.
 * Items whose target would resolve outside the destination folder are skipped.
 */
package com.rentevio.smartclass.controller.fm;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class FtpDownloadTask extends FtpTask {

    private static final String TAG = "FtpDownloadTask";
    private File folder;
    private List<XFile> sources;
    private long transferred;
    private long size;
    private boolean deleteAfterDone;

    public FtpDownloadTask(Context context, List<XFile> sources, File folder, boolean deleteAfterDone) {
        super(context);
        this.sources = sources;
        this.folder = folder;
        this.deleteAfterDone = deleteAfterDone;
    }

    /**
     * One source gives its own local file; several give the destination folder itself.
     */
    public File getLocalFile() {
        if (sources.size() == 1) {
            return new File(folder, sources.get(0).getName());
        } else {
            return folder;
        }
    }

    @Override
    public void started() {
        super.started();
        if (getProgress() == 0) {
            Log.d(TAG, "started");
        }
    }

    @Override
    public void transferred(int length) {
        transferred += length;
        // For example, a total of 2000 bytes with 500 transferred gives 25; setProgress runs only
        // when the whole percentage changes.
        int progress = (int) (100L * transferred / size);
        if (getProgress() != progress) {
            setProgress(progress);
        }
    }

    @Override
    public void completed() {
        super.completed();
        if (getProgress() == 100) {
            Log.d(TAG, "completed");
        }
    }

    @Override
    public void aborted() {
        super.aborted();
        Log.d(TAG, "aborted");
    }

    @Override
    public void failed() {
        super.failed();
        Log.d(TAG, "failed");
    }

    @Override
    public void execute() {
        // Reset so that each run of execute counts from zero.
        transferred = 0;
        size = 0;
        // 获取总文件大小
        for (XFile source : sources) {
            if (source.isDirectory()) {
                size += folderSize(source.getUri());
            } else {
                size += fileSize(source.getUri());
            }
        }
        // Bound to the main looper, so fileScan runs on the UI thread whichever thread execute
        // runs on.
        Handler uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.obj != null && msg.obj instanceof File) {
                    Context context = getContext();
                    if (context != null) {
                        FileUtil.fileScan(context, (File) msg.obj);
                    }
                }
            }
        };
        // 开始下载文件
        for (XFile source : sources) {
            // Cancellation is checked only between items, so an item that has started downloading
            // finishes first.
            if (isCanceled()) {
                break;
            }
            File file;
            File target = new File(folder, source.getName());
            // Canonical paths resolve "..", so with folder /sd/Download the name "../x" becomes
            // /sd/x and is skipped.
            if (!isInsideFolder(target)) {
                Log.w(TAG, "skip " + source.getName());
                continue;
            }
            // A move deletes the source on the screen once all of it is here.
            if (source.isDirectory()) {
                Uri folderUri = source.getUri();
                File localFolder = target;
                if (downloadFolder(folderUri, localFolder, this) && deleteAfterDone) {
                    deleteFolder(folderUri);
                }
                file = localFolder;
            } else {
                Uri fileUri = source.getUri();
                File localFile = target;
                if (download(fileUri, localFile, this) && deleteAfterDone) {
                    delete(fileUri);
                }
                file = localFile;
            }
            // 通知媒体库扫描图片或视频
            Message message = Message.obtain();
            message.obj = file;
            uiHandler.sendMessage(message);
        }
    }

    private boolean isInsideFolder(File file) {
        try {
            String base = folder.getCanonicalPath();
            // The trailing separator stops a sibling such as /sd/Download2 from matching the
            // prefix /sd/Download.
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

}
