/*
 * Copies the content behind a Uri into a cache folder on a worker thread and reports the outcome
 * through StateListener. A caller builds it with a context and a Uri, can attach a listener with
 * setListener, and then starts the thread. run first empties the cache folder. For a file-scheme
 * Uri that points at an existing file, it returns that file directly; otherwise it streams the
 * content into a new, uniquely named file through copyTo. Every callback runs on this worker
 * thread, not the UI thread.
 */
package com.rentevio.smartclass.controller.fm;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.common.utils.IOUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 开启一个线程将Uri代表的文件Copy到app私有目录中
 */
final class CopyFile extends Thread {
    /**
     * Holds the application context, not the caller's context, and only weakly, so a pending copy
     * does not keep the context alive; run exits silently if it has been collected.
     */
    private final WeakReference<Context> wContext;
    private final Uri uri;
    /**
     * Optional; when it is null, the copy still runs but nobody hears the result.
     */
    private StateListener listener;

    public CopyFile(Context context, Uri uri) {
        super();
        this.wContext = new WeakReference<>(context.getApplicationContext());
        this.uri = uri;
    }

    /**
     * Returns this so the listener can be attached in the same expression that builds the thread,
     * before start() is called.
     */
    public CopyFile setListener(StateListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void run() {
        Context context = wContext.get();
        // No callback fires in this case, not even onStart, so a listener may never hear back.
        if (context == null) return;
        // The listener is read once into a local, so every callback in this run goes to the same
        // listener even if setListener is called again while the thread runs.
        StateListener listener = this.listener;
        if (listener != null) listener.onStart();
        // 删除以前的缓存文件
        File cachesDir = new File(context.getExternalCacheDir(), "CopyFile");
        // Every earlier cached copy is deleted before each new copy, so only the newest result
        // survives; a file handed to a listener earlier may vanish once another CopyFile runs.
        if (cachesDir.isDirectory() || cachesDir.mkdirs()) {
            File[] files = cachesDir.listFiles();
            if (files != null && files.length >= 1) {
                // The class lock means two CopyFile threads never run this deletion loop at the
                // same time.
                synchronized (CopyFile.class) {
                    List<File> list = new ArrayList<>(Arrays.asList(files));
                    Collections.sort(list, new Comparator<File>() {
                        @Override
                        public int compare(File f1, File f2) {
                            return Long.compare(f1.lastModified(), f2.lastModified());
                        }
                    });
                    for (int i = 0; i < list.size(); i++) {
                        FileUtil.deleteFile(list.get(i));
                    }
                }
            }
        }
        // A plain file Uri needs no copy: if the path is an existing regular file, it is reported
        // as is, and the cleanup above has already run.
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            File file = new File(uri.getPath());
            if (file.isFile()) {
                if (listener != null) listener.onSuccess(file);
                return;
            }
        }
        String ext = null;
        ContentResolver contentResolver = context.getContentResolver();
        // The display name is queried only to take its extension; with a failed query, no cursor,
        // no row or a null name, the cache file gets no extension.
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            cursor = null;
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                if (name != null) {
                    ext = FileUtil.getFileExt(name);
                }
            }
            cursor.close();
        }
        // The name is System.nanoTime() plus the display-name extension; for example, 123456789
        // with the extension "pdf" becomes 123456789.pdf, and with no extension it is just
        // 123456789.
        File cacheFile = new File(cachesDir, System.nanoTime() + (TextUtils.isEmpty(ext) ? "" : ("." + ext)));
        try {
            InputStream inputStream = contentResolver.openInputStream(uri);
            // A null stream from the resolver and a failed copy both end in the same onFail
            // message.
            if (inputStream != null && copyTo(inputStream, cacheFile)) {
                if (listener != null) listener.onSuccess(cacheFile);
            } else {
                if (listener != null) listener.onFail("缓存文件失败");
            }
        } catch (FileNotFoundException | RuntimeException e) {
            e.printStackTrace();
            if (listener != null) listener.onFail(e.toString());
        }
    }

    /**
     * Streams the input into destFile in 1 KB chunks, creating the parent folder first if needed.
     * It returns true only when the whole stream was written and flushed, and false on any
     * IOException. A partly written file is left behind until the next run clears the folder.
     */
    private static boolean copyTo(InputStream inputStream, File destFile) {
        final File destFileDir = destFile.getParentFile();
        if (destFileDir == null || (!destFileDir.isDirectory() && !destFileDir.mkdirs())) {
            return false;
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(destFile);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, length);
            }
            fileOutputStream.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed here in every case, including the early return of true, so
            // callers must not reuse inputStream afterwards.
            IOUtil.close(inputStream);
            IOUtil.close(fileOutputStream);
        }
        return false;
    }

    /**
     * onStart is called before the cache cleanup; after that, exactly one of onSuccess or onFail
     * follows, unless the context was already gone.
     */
    public interface StateListener {
        void onStart();

        void onSuccess(File file);

        void onFail(String msg);
    }
}
