/*
 * Compresses one image on a background thread, keeping both the working copies and Luban's output
 * in an "ImageCompressor" folder under the app cache directory. When run() starts, it first prunes
 * that folder. A file: Uri that points to an existing file is compressed where it lies. Any other
 * Uri is first copied into the folder through the ContentResolver, and that copy is compressed.
 * The listener given to setListener is handed straight to Luban, so it should be set before
 * start() is called.
 */
package com.rentevio.smartclass.controller.utils;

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

import top.zibin.luban.Luban;

/**
 * 图片压缩工具。
 *
 * <pre class="prettyprint">
 *     new ImageCompressor(context, imageUri).setListener(listener).start();
 * </pre>
 */
public final class ImageCompressor extends Thread {
    /**
     * 最大缓存图片数。
     */
    private static final int MAX_CACHE_COUNT = 16;
    /**
     * Context
     */
    private final WeakReference<Context> wContext;
    /**
     * 图片 Uri
     */
    private final Uri image;
    /**
     * 压缩回调
     */
    private OnCompressListener listener;

    /**
     * @param context Context
     * @param image   图片 Uri
     */
    public ImageCompressor(Context context, Uri image) {
        // Only the application context is held, and only weakly; if it has been collected before
        // run() executes, run() does nothing at all.
        this.wContext = new WeakReference<>(context.getApplicationContext());
        this.image = image;
    }

    /**
     * 设置压缩回调。
     *
     * @param listener 回调。
     * @return 自身，用于链式调用。
     */
    public ImageCompressor setListener(OnCompressListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void run() {
        final Context context = wContext.get();
        if (context != null) {
            final File cacheDir = new File(context.getCacheDir(), "ImageCompressor");
            if (cacheDir.isDirectory() || cacheDir.mkdirs()) {
                // 检查缓存，缓存太多就删除最旧的文件，只保留 6 个
                final File[] files = cacheDir.listFiles();
                // Pruning starts only when the folder holds more than MAX_CACHE_COUNT (16) files,
                // and then it keeps just the newest 6. With 20 files, the list sorted oldest first
                // loses indices 0 to 13.
                if (files != null && files.length > MAX_CACHE_COUNT) {
                    // The class-wide lock stops compressors that run at the same time from
                    // deleting from the shared folder together, though the listing above is taken
                    // outside the lock.
                    synchronized (ImageCompressor.class) {
                        final List<File> fileList = new ArrayList<>(Arrays.asList(files));
                        Collections.sort(fileList, new Comparator<File>() {
                            @Override
                            public int compare(File o1, File o2) {
                                return Long.compare(o1.lastModified(), o2.lastModified());
                            }
                        });
                        for (int i = 0; i < fileList.size() - 6; i++) {
                            FileUtil.deleteFile(fileList.get(i));
                        }
                    }
                }
            }
            // 检查 Uri 的 Scheme，如果是本地文件，直接压缩，不需要复制文件到cacheDir
            if (ContentResolver.SCHEME_FILE.equals(image.getScheme()) && image.getPath() != null) {
                final File file = new File(image.getPath());
                if (file.isFile()) {
                    compress(context, file, cacheDir);
                    return;
                }
            }
            // 在 cacheDir 中创建一个临时文件
            String tmpFileExt = null;
            final ContentResolver cr = context.getContentResolver();
            // Of the three requested columns only DISPLAY_NAME is read, and only to carry its
            // extension over to the copy; a null cursor or empty result leaves the copy without an
            // extension.
            final Cursor cursor = context.getContentResolver().query(image, new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    if (name != null) {
                        tmpFileExt = FileUtil.getFileExt(name);
                    }
                }
                cursor.close();
            }
            // nanoTime makes the name unique within the folder, for example "123456789.jpg", or
            // just the digits when no extension was found.
            final File cacheFile = new File(cacheDir, System.nanoTime() + (TextUtils.isEmpty(tmpFileExt) ? "" : "." + tmpFileExt));
            // copy Uri to cacheFile
            try {
                final InputStream is = cr.openInputStream(image);
                // copyTo closes the stream itself. Compression starts only after a complete copy,
                // so a failed copy produces no listener callback at all.
                if (is != null && copyTo(is, cacheFile)) {
                    compress(context, cacheFile, cacheDir);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 使用 Luban 压缩图片
     *
     * @param context  Context
     * @param file     要压缩的文件
     * @param cacheDir 压缩后的文件保存的目录
     */
    private void compress(Context context, File file, File cacheDir) {
        // Results go into the same cache folder, so later runs prune compressed outputs along with
        // the copies; 768 is the size threshold Luban's ignoreBy uses to skip small files.
        Luban.with(context)
                .load(file)
                .ignoreBy(768)
                .setTargetDir(cacheDir.getAbsolutePath())
                .setCompressListener(listener)
                .launch();
    }

    /**
     * Streams in 1024-byte chunks until read returns -1. It closes both streams on every path and
     * returns false if the parent folder cannot be made or any read or write fails.
     */
    private static boolean copyTo(InputStream in, File out) {
        final File outDir = out.getParentFile();
        if (outDir == null || !outDir.isDirectory() && !outDir.mkdirs()) {
            return false;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            byte[] buff = new byte[1024];  //buffer for streaming data
            int c;
            while (true) {
                c = in.read(buff);
                if (c == -1) {
                    break;
                }
                fos.write(buff, 0, c);
            }
            fos.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtil.close(in);
            IOUtil.close(fos);
        }
        return false;
    }

    /**
     * Gives every Luban callback an empty body, so callers override only the ones they need.
     */
    public static abstract class OnCompressListener implements top.zibin.luban.OnCompressListener {
        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess(File file) {

        }

        @Override
        public void onError(Throwable e) {

        }
    }
}
