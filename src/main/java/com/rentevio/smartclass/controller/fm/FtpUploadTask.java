package com.rentevio.smartclass.controller.fm;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import it.sauronsoftware.ftp4j.FTPClient;

/**
 * Uploads local files and folders into an ftp folder (a file's upload subdirectory is made under
 * it), reporting progress by bytes; each uploaded file gets its ftp link.
 */
public final class FtpUploadTask extends FtpTask {
    /**
     * Progress is by bytes over the whole batch, so size is the total of every source, found
     * before any upload starts.
     */
    private static final String TAG = "FtpUploadTask";
    private final List<XFile> sources;
    private final Uri target;
    private final boolean deleteAfterDone;
    private final List<File> uploaded = new ArrayList<>();
    private final List<String> links = new ArrayList<>();
    private long size;
    private long transferred;

    public FtpUploadTask(Context context, List<XFile> sources, Uri target, boolean deleteAfterDone) {
        super(context);
        this.sources = sources;
        this.target = target;
        this.deleteAfterDone = deleteAfterDone;
    }

    public File[] getSourceFiles() {
        return uploaded.toArray(new File[0]);
    }

    public String[] getSharedLinks() {
        return links.toArray(new String[0]);
    }

    /**
     * Counts a folder recursively. An unreadable folder (listFiles gives null) counts as 0 bytes.
     */
    private static long sizeOf(File file) {
        if (file.isDirectory()) {
            long size = 0;
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    size += sizeOf(child);
                }
            }
            return size;
        }
        return file.length();
    }

    /**
     * Called back by the ftp client with each chunk's byte count. With 400 bytes in all and 100
     * sent, progress is 25.
     */
    @Override
    public void transferred(int length) {
        transferred += length;
        // An empty batch has size 0; skipping it avoids dividing by zero. setProgress clamps
        // anything above 100.
        if (size > 0) {
            setProgress((int) (100L * transferred / size));
        }
    }

    @Override
    void execute() {
        size = 0;
        for (XFile source : sources) {
            size += sizeOf(new File(source.getUri().getPath()));
        }
        // Cancel is checked between sources and again per file. A file already uploading finishes.
        for (XFile source : sources) {
            if (isCanceled()) {
                return;
            }
            Uri folder = target;
            if (source.getUploadSubdirectory() != null) {
                folder = childOf(target, source.getUploadSubdirectory());
            }
            upload(new File(source.getUri().getPath()), folder);
        }
        if (!isCanceled()) {
            setProgress(100);
        }
    }

    /**
     * A failure only logs and skips this file or folder. The rest still upload, and the failed
     * file gets no link.
     */
    private void upload(File file, Uri folder) {
        if (isCanceled()) {
            return;
        }
        try {
            FTPClient ftp = connect(folder);
            // Every folder on the path is made before use, so the target need not exist on the
            // server.
            makeFolders(ftp, pathOf(folder));
            if (file.isDirectory()) {
                Uri sub = childOf(folder, file.getName());
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        upload(child, sub);
                    }
                }
                // Made after the children as well, so an empty local folder still appears on the
                // server.
                makeFolders(ftp, pathOf(sub));
            } else {
                ftp.changeDirectory(pathOf(folder));
                ftp.upload(file, this);
                // uploaded and links grow together, one entry per file that reached the server, in
                // upload order.
                uploaded.add(file);
                links.add(childOf(folder, file.getName()).toString());
                if (deleteAfterDone) {
                    file.delete();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "upload " + file, e);
        }
    }

    /**
     * Makes each level of the path in turn, from the root: "/a/b" makes "/a" then "/a/b". Empty
     * parts from doubled or edge slashes are skipped.
     */
    private static void makeFolders(FTPClient ftp, String path) {
        StringBuilder current = new StringBuilder();
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            current.append('/').append(part);
            try {
                ftp.createDirectory(current.toString());
            } catch (IOException alreadyThere) {
                // the folder exists
            }
        }
    }
}
