package com.rentevio.smartclass.controller.fm;

import android.net.Uri;

import java.util.Comparator;

/**
 * A file or folder picked for a transfer: its URI (file or ftp), size and item count, and for an
 * upload the folder it is to be put in on the server.
 */
public class XFile {
    private Uri uri;
    private final boolean directory;
    private String uploadSubdirectory;

    public long size;

    public int count;

    public XFile(Uri uri, boolean directory) {
        this.uri = uri;
        this.directory = directory;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public boolean isDirectory() {
        return directory;
    }

    /**
     * Never null, so the comparator can compare names directly.
     */
    public String getName() {
        String name = uri.getLastPathSegment();
        return name == null ? "" : name;
    }

    public String getUploadSubdirectory() {
        return uploadSubdirectory;
    }

    public void setUploadSubdirectory(String uploadSubdirectory) {
        this.uploadSubdirectory = uploadSubdirectory;
    }

    /**
     * Folders first, then by name.
     */
    public static class FileComparator implements Comparator<XFile> {
        /**
         * Folders sort before files, then by case-sensitive String order, so "B" sorts before "a".
         */
        @Override
        public int compare(XFile o1, XFile o2) {
            if (o1.directory != o2.directory) {
                return o1.directory ? -1 : 1;
            }
            return o1.getName().compareTo(o2.getName());
        }
    }
}
