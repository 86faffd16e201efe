package com.rentevio.smartclass.controller.fm;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class FileManager {
    private static FileManager fileManager;
    private static final String TAG = FileManager.class.getSimpleName();

    /**
     * Lazily created singleton using double-checked locking.
     */
    public static FileManager getInstance() {
        if (fileManager == null) {
            synchronized (FileManager.class) {
                if (fileManager == null) {
                    fileManager = new FileManager();
                }
            }
        }
        return fileManager;
    }

    /**
     * The task list is read and changed without locking, so callers are expected to use a single
     * thread.
     */
    private List<Task> tasks;
    private List<Task> temp;

    private FileManager() {
        tasks = new LinkedList<>();
        temp = new ArrayList<>(4);
    }

    /**
     * download file to target directory
     *
     * @param context
     * @param source
     * @param target
     * @return task id
     */
    public long downloadFile(Context context, Uri source, File target) {
        List<XFile> files = new ArrayList<>();
        files.add(new XFile(source, false));
        return downloadFiles(context, files, new XFile(Uri.fromFile(target), true));
    }

    /**
     * download files to target directory from ftp server
     *
     * @param context
     * @param files   ftp server files
     * @param target  target directory
     * @return task id
     */
    public long downloadFiles(Context context, List<XFile> files, XFile target) {
        // Only the first file's scheme is checked, so the list must not be empty and all files are
        // assumed to share that scheme. Returns 0 when a scheme is wrong.
        final Uri sourceUri = files.get(0).getUri();
        // check source scheme
        if (!"ftp".equals(sourceUri.getScheme())) {
            Log.e(TAG, "数据源无效!");
            return 0;
        }

        final Uri targetUri = target.getUri();
        // check target scheme
        if (!"file".equals(targetUri.getScheme())) {
            Log.e(TAG, "下载目录无效!");
            Log.e(TAG, targetUri.toString());
            return 0;
        }

        Task task = new FtpDownloadTask(context, files, new File(targetUri.getPath()), false);
        checkAndCommit(task);
        return task.getId();
    }


    /**
     * upload file to ftp directory
     *
     * @param context
     * @param source  source file
     * @param target  ftp directory
     * @return task id
     */
    public long uploadFile(Context context, File source, Uri target) {
        List<XFile> files = new ArrayList<>();
        files.add(new XFile(Uri.fromFile(source), false));
        return uploadFiles(context, files, new XFile(target, true));
    }

    /**
     * upload files to ftp directory
     *
     * @param context
     * @param sources source files
     * @param target  ftp directory
     * @return task id
     */
    public long uploadFiles(Context context, Uri[] sources, Uri target) {
        // Sources that do not exist locally are dropped silently; if none remain, the next
        // overload fails on the empty list.
        List<XFile> files = new ArrayList<>();
        for (Uri uri : sources) {
            File file = new File(uri.getPath());
            if (file.exists()) {
                files.add(new XFile(uri, file.isDirectory()));
            }
        }
        return uploadFiles(context, files, new XFile(target, true));
    }

    /**
     * upload files to ftp directory
     *
     * @param context
     * @param files   source files
     * @param target  ftp directory
     * @return task id
     */
    public long uploadFiles(Context context, List<XFile> files, XFile target) {
        // As with downloads, an empty list throws here and only the first source's scheme is
        // checked.
        final Uri sourceUri = files.get(0).getUri();
        // check source scheme
        if (!"file".equals(sourceUri.getScheme())) {
            Log.e(TAG, "数据源无效!");
            return 0;
        }

        final Uri targetUri = target.getUri();
        // check target scheme
        if (!"ftp".equals(targetUri.getScheme())) {
            Log.e(TAG, "上传目录无效!");
            Log.e(TAG, targetUri.toString());
            return 0;
        }

        Task task = new FtpUploadTask(context, files, targetUri, false);
        checkAndCommit(task);
        return task.getId();
    }

    public Task findTask(long id) {
        for (Task task : tasks) {
            if (task.getId() == id) {
                return task;
            }
        }
        return null;
    }

    public void cancelAllTask() {
        if (tasks.size() == 0) {
            return;
        }

        // Tasks are cancelled, then forgotten; running threads are not joined.
        for (Task task : tasks) {
            task.cancel();
        }
        tasks.clear();
    }

    /**
     * Finished tasks are pruned before every new commit, so the list only grows with live tasks.
     * The temp list avoids changing tasks while iterating it.
     */
    private void checkAndCommit(Task task) {
        for (Task oldTask : tasks) {
            if (oldTask.isDone()) {
                temp.add(oldTask);
            }
        }
        tasks.removeAll(temp);
        temp.clear();

        // A task whose id is already registered is logged and not started.
        if (findTask(task.getId()) == null) {
            tasks.add(task);
            new Thread(task).start();
        } else {
            Log.e(getClass().getSimpleName(), String.format("任务(id = %s)重复提交!", String.valueOf(task.getId())));
        }
    }
}
