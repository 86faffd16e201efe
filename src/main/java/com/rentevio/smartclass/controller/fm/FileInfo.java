/*
 * Holds one browser entry: its URI, display name, directory flag, selection state, an optional
 * thumbnail, and public count, size and date fields that the query code fills in. Equality depends
 * on the URI alone, and an entry also equals a bare Uri with the same value. FileComparator puts
 * directories first, then newest first when both dates are known, and otherwise sorts by name.
 */
package com.rentevio.smartclass.controller.fm;

import android.net.Uri;

import java.util.Comparator;

public final class FileInfo {
    private boolean directory;
    private String name;
    private Uri uri;
    private boolean selected;
    private Uri thumbnail;

    public FileInfo(Uri uri, boolean directory) {
        this(uri, uri.getLastPathSegment(), directory);
    }

    public FileInfo(Uri uri, String name, boolean directory) {
        this.uri = uri;
        this.name = name;
        this.directory = directory;
        if (name == null) {
            this.name = "";
        }
    }

    public Uri getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setThumbnail(Uri thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Without a thumbnail set, the entry's own URI is used.
     */
    public Uri getThumbnail() {
        return thumbnail == null ? uri : thumbnail;
    }

    /**
     * For directory entries, the number of matching files counted inside; it stays 0 for file
     * entries.
     */
    public int count;

    public long size;

    /**
     * Filled from MediaStore DATE_MODIFIED or File.lastModified. Zero means unknown and makes the
     * comparator fall back to names.
     */
    public long dateModified;

    @Override
    public boolean equals(Object o) {
        if (o instanceof FileInfo) {
            return ((FileInfo) o).uri.equals(uri);
        } else if (o instanceof Uri) {
            return o.equals(uri);
        }
        return super.equals(o);
    }

    /**
     * Negative puts o1 first. A directory always precedes a file, whatever the dates.
     */
    public static class FileComparator implements Comparator<FileInfo> {
        @Override
        public int compare(FileInfo o1, FileInfo o2) {
            if (o1.directory) {
                if (!o2.directory) {
                    return -1000;
                }
            } else if (o2.directory) {
                return 1000;
            }
            // Dates decide only when both are positive; if either is 0, names are compared
            // case-sensitively.
            if (o1.dateModified > 0 && o2.dateModified > 0) {
                if (o1.dateModified > o2.dateModified) {
                    return -1000;
                }
                if (o1.dateModified < o2.dateModified) {
                    return 1000;
                }
                return 0;
            }
            return o1.name.compareTo(o2.name);
        }
    }
}
