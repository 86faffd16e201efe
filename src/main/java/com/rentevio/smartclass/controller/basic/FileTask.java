/*
 * Tracks one file transfer to a set of receivers: its resource id, an optional local file, a
 * display name and size, each receiver's progress and a cancelled flag. updateStatistics records
 * one receiver's progress and recomputes the overall value that the task list reads.
 */
package com.rentevio.smartclass.controller.basic;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public final class FileTask {

    private final String[] receivers; // 接受者
    private final String resourceId; // 文件资源ID
    private final File localFile; // 如果是本地文件，就是本地文件对象
    private final String fileName;
    private final long fileSize;

    /**
     * Progress per receiver id; only ids given to the constructor are ever tracked.
     */
    private final HashMap<String, Integer> data;

    private int progress;

    private boolean cancelled;

    /**
     * Returns the URL-decoded text after the last separator, so "docs/My%20File.pdf" gives "My
     * File.pdf". A null url, no separator, or a trailing separator leaves the literal "null".
     */
    private static String getFileName(String url) {
        String fileName = "null";
        if (url != null) {
            int lastIndex = url.lastIndexOf(File.separator);
            if (lastIndex != -1 && ++lastIndex < url.length()) {
                fileName = url.substring(lastIndex);
                try {
                    fileName = URLDecoder.decode(fileName, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return fileName;
    }

    public FileTask(String[] receivers, String resourceId, File localFile) {
        this.receivers = receivers;
        this.resourceId = resourceId;
        this.localFile = localFile;
        data = new HashMap<>();
        // Every receiver starts at 0. A repeated id shares one map entry but still counts in
        // receivers.length.
        for (String receiver : this.receivers) {
            data.put(receiver, 0);
        }
        // A task without a local file gets its name from the resource id and size -1, which the
        // task list shows as "--".
        if (localFile != null) {
            fileName = localFile.getName();
            fileSize = localFile.length();
        } else {
            fileName = getFileName(resourceId);
            fileSize = -1;
        }
    }

    /**
     * Overall progress is the integer mean over receivers.length: with two receivers at 100 and
     * 33, (100+33)/2 = 66. Unknown ids are ignored, so an empty receiver list never reaches the
     * division.
     */
    public void updateStatistics(String studentId, int progress) {
        if (data.containsKey(studentId)) {
            data.put(studentId, progress);
            int totalProgress = 0;
            for (int val : data.values()) {
                totalProgress += val;
            }
            this.progress = totalProgress / receivers.length;
        }
    }

    public int getProgress() {
        return progress;
    }


    public String getResourceId() {
        return resourceId;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public File getLocalFile() {
        return localFile;
    }

    public String[] getReceivers() {
        return receivers;
    }
}
