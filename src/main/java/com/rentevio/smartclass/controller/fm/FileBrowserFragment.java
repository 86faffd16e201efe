/*
 * Lists either real directories or four virtual category paths (images, audio, video, documents),
 * and resolves each category by querying MediaStore instead of walking the filesystem. getFiles
 * sends a category to getMediaFiles, which either groups matches into folder entries with file
 * counts or, above SDK 29, returns one content-URI entry per item. When a category yields exactly
 * one folder, getFiles opens that folder straight away. createFileFilter ties the same category
 * string to a suffix whitelist that also hides directories. getSelectedItems uses that filter to
 * expand selected folders into their files while a category, not an absolute path, is current.
 */
package com.rentevio.smartclass.controller.fm;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 文件浏览器
 */
public class FileBrowserFragment extends AbsBrowserFragment {
    /**
     * Category keys, not filesystem paths; none starts with File.separator, which is how
     * getSelectedItems tells a category view from a real directory.
     */
    public static final String PATH_IMAGE = "image/*";
    public static final String PATH_AUDIO = "audio/*";
    public static final String PATH_VIDEO = "video/*";
    public static final String PATH_DOCUMENT = "document/*";

    /**
     * Each category gets a filter that accepts only files whose lowercased suffix is in the
     * matching FileUtil list, and rejects directories; any other path gets the plain filter.
     */
    @Override
    protected FileFilter createFileFilter(String path) {
        MyFileFilter filter;
        if (PATH_IMAGE.equals(path)) {
            filter = new MyFileFilter(FileUtil.SUPPORT_IMAGE_TYPE_ARRAY);
            filter.setExcludeDirectory(true);
        } else if (PATH_AUDIO.equals(path)) {
            filter = new MyFileFilter(FileUtil.SUPPORT_AUDIO_TYPE_ARRAY);
            filter.setExcludeDirectory(true);
        } else if (PATH_VIDEO.equals(path)) {
            filter = new MyFileFilter(FileUtil.SUPPORT_VIDEO_TYPE_ARRAY);
            filter.setExcludeDirectory(true);
        } else if (PATH_DOCUMENT.equals(path)) {
            filter = new MyFileFilter(FileUtil.SUPPORT_DOCUMENT_TYPE_ARRAY);
            filter.setExcludeDirectory(true);
        } else {
            // With no suffix list, every visible file and every visible directory passes.
            filter = new MyFileFilter();
        }
        return filter;
    }

    /**
     * flag records that the list came from MediaStore, so the single-folder shortcut never applies
     * while browsing a real directory.
     */
    @Override
    protected List<FileInfo> getFiles(String path) {
        final FragmentActivity activity = getActivity();
        boolean flag = false;
        List<FileInfo> files;
        if (path.equals(PATH_IMAGE)) {
            files = getMediaFiles(activity, MEDIA_TYPE_IMAGE);
            flag = true;
        } else if (path.equals(PATH_VIDEO)) {
            files = getMediaFiles(activity, MEDIA_TYPE_VIDEO);
            flag = true;
        } else if (path.equals(PATH_AUDIO)) {
            files = getMediaFiles(activity, MEDIA_TYPE_AUDIO);
            flag = true;
        } else if (path.equals(PATH_DOCUMENT)) {
            files = getMediaFiles(activity, MEDIA_TYPE_DOCUMENT);
            flag = true;
        } else {
            files = super.getFiles(path);
        }
        // 只有一个文件夹
        if (flag && files.size() == 1 && files.get(0).isDirectory()) {
            // Example: if every image sits in one folder, the query gives one directory entry and
            // the user lands in that folder's contents. Above SDK 29 image, audio and video
            // entries are not directories, so only the folder-grouping results trigger this.
            files = super.getFiles(files.get(0).getUri().getPath());
        }
        return files;
    }

    /**
     * In a category view, each selected folder is replaced by its direct children that pass the
     * current filter, and each child records the folder name as its upload subdirectory; selected
     * files pass through unchanged.
     */
    @Override
    public ArrayList<XFile> getSelectedItems() {
        final String path = getCurrentDirectory();
        if (path == null || path.startsWith(File.separator)) {
            return super.getSelectedItems();
        }

        final ArrayList<XFile> files = new ArrayList<>();
        final ArrayList<XFile> selectedItems = super.getSelectedItems();
        final FileFilter fileFilter = getFileFilter();

        for (XFile xFile : selectedItems) {
            if (xFile.isDirectory()) {
                // listFiles returns null for unreadable folders; such a folder then contributes
                // nothing.
                File[] children = new File(xFile.getUri().getPath()).listFiles(fileFilter);
                if (children != null) {
                    for (File child : children) {
                        // Only regular files are added, and subfolders are not descended into.
                        if (child.isFile() && child.exists()) {
                            XFile file = new XFile(Uri.fromFile(child), false);
                            file.setUploadSubdirectory(xFile.getName());
                            files.add(file);
                        }
                    }
                }
            } else {
                files.add(xFile);
            }
        }
        return files;
    }

    @Override
    protected boolean enableFavorites() {
        return true;
    }

    @Override
    protected boolean enableAsyncLoad() {
        return false;
    }

    /**
     * Names starting with DOT are treated as hidden and left out of folder counts.
     */
    private static final String DOT = ".";
    /**
     * Selectors for getMediaFiles; MEDIA_TYPE_DOCUMENT reaches its else branch, which calls the
     * document query.
     */
    private static final int MEDIA_TYPE_IMAGE = 0;
    private static final int MEDIA_TYPE_VIDEO = 1;
    private static final int MEDIA_TYPE_AUDIO = 2;
    private static final int MEDIA_TYPE_DOCUMENT = 3;

    /**
     * Queries the external Files table for eight office and PDF MIME types (four inline, four
     * bound to the ? placeholders), largest first, and groups existing files by parent folder. A
     * folder's count comes from one scan of its whole listing, counting visible files with a
     * document suffix, not from the query rows. So once any file in a folder matches, a .txt
     * beside it is counted too.
     */
    private static List<FileInfo> getFiles(Context context) {
        List<FileInfo> infos = new ArrayList<>();
        // build uri
        final Uri uri = MediaStore.Files.getContentUri("external");
        // get projection
        final String[] projection = {
                MediaStore.MediaColumns.DATA
        };
        // get selection
        final String selection = "("
                + MediaStore.Files.FileColumns.MIME_TYPE + "='application/pdf' or "
                + MediaStore.Files.FileColumns.MIME_TYPE + "='application/msword' or "
                + MediaStore.Files.FileColumns.MIME_TYPE + "='application/mspowerpoint' or "
                + MediaStore.Files.FileColumns.MIME_TYPE + "=? or "
                + MediaStore.Files.FileColumns.MIME_TYPE + "=? or "
                + MediaStore.Files.FileColumns.MIME_TYPE + "=? or "
                + MediaStore.Files.FileColumns.MIME_TYPE + "=? or "
                + MediaStore.Files.FileColumns.MIME_TYPE + "='application/vnd.ms-excel'"
                + ")";
        final String[] selectionArgs = {
                "application/vnd.ms-powerpoint",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation"
        };
        // sortOrder
        final String sortOrder = MediaStore.MediaColumns.SIZE + " DESC";
        // query data
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        // A null cursor yields an empty list.
        if (cursor != null) {
            // Keyed by parent folder, so each folder is listed and counted once. Example: three
            // matching PDFs in one folder give one entry, and the listing happens on the first of
            // them.
            final HashMap<File, FileInfo> map = new HashMap<>();
            if (cursor.moveToFirst()) {
                final int columnIndex1 = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                do {
                    String path = cursor.getString(columnIndex1);
                    if (path != null) {
                        File file = new File(path);
                        // Inside do-while, continue jumps to the moveToNext condition, so a row
                        // whose file is gone is skipped without ending the loop.
                        if (!file.exists()) {
                            continue;
                        }

                        File parent = file.getParentFile();
                        FileInfo info = map.get(parent);
                        if (info == null) {
                            info = new FileInfo(Uri.fromFile(parent), true);
                            map.put(parent, info);

                            File[] files = parent.listFiles();
                            if (files != null) {
                                for (int i = 0; i < files.length; i++) {
                                    String name = files[i].getName();
                                    if (files[i].isFile()
                                            && FileUtil.contains(FileUtil.SUPPORT_DOCUMENT_TYPE_ARRAY, FileUtil.getFileSuffix(name))
                                            && !name.startsWith(DOT)) {
                                        info.count++;
                                    }
                                }
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            // A folder can end with count 0, for example when every file in it is hidden or has a
            // suffix outside the document list; such folders are dropped.
            for (FileInfo info : map.values()) {
                if (info.count > 0) {
                    infos.add(info);
                }
            }

            // These entries are all directories with dateModified left at 0, so the comparator
            // orders them by name.
            Collections.sort(infos, new FileInfo.FileComparator());
        }
        return infos;
    }

    /**
     * Queries the per-type external content URI with no selection or sort order and sorts the
     * parsed entries with FileComparator. The document type goes to getFiles(Context) instead.
     */
    private static List<FileInfo> getMediaFiles(Context context, int mediaType) {
        List<FileInfo> infos = new ArrayList<>();
        final String[] filedNames = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.DISPLAY_NAME
        };
        Cursor cursor;
        Uri uri;
        if (mediaType == MEDIA_TYPE_IMAGE) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            cursor = context.getContentResolver().query(uri, filedNames, null, null, null);
        } else if (mediaType == MEDIA_TYPE_VIDEO) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            cursor = context.getContentResolver().query(uri, filedNames, null, null, null);
        } else if (mediaType == MEDIA_TYPE_AUDIO) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            cursor = context.getContentResolver().query(uri, filedNames, null, null, null);
        } else {
            return getFiles(context);
        }
        if (cursor != null) {
            // The table URI is passed so parse can build per-item content URIs from _ID above SDK
            // 29.
            final Collection<FileInfo> result = parse(uri, cursor);
            infos.addAll(result);
            // 排序
            Collections.sort(infos, new FileInfo.FileComparator());
            // 释放cursor
            cursor.close();
        }
        return infos;
    }

    /**
     * Above SDK 29, each row with a non-null _ID becomes one file entry: its URI is the table URI
     * plus the id, and its name, size and date come from the row. Otherwise the DATA path is
     * grouped by parent folder and each existing file adds one to that folder's count. Example:
     * five images in Camera and two in Pictures give two directory entries counting 5 and 2.
     */
    private static Collection<FileInfo> parse(Uri parentUri, Cursor cursor) {
        if (Build.VERSION.SDK_INT > 29) {
            final List<FileInfo> result = new ArrayList<>();
            if (cursor.moveToFirst()) {
                final int columnIndex1 = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                final int columnIndex2 = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
                final int columnIndex3 = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED);
                final int columnIndex4 = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
                do {
                    String id = cursor.getString(columnIndex1);
                    if (id != null) {
                        FileInfo info = new FileInfo(Uri.withAppendedPath(parentUri, id), cursor.getString(columnIndex4), false);
                        // A positive date makes FileComparator order these entries newest first.
                        info.dateModified = cursor.getLong(columnIndex3);
                        info.size = cursor.getLong(columnIndex2);
                        result.add(info);
                    }
                } while (cursor.moveToNext());
            }
            return result;
        } else {
            final HashMap<File, FileInfo> map = new HashMap<>();
            if (cursor.moveToFirst()) {
                final int columnIndex1 = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                do {
                    String path = cursor.getString(columnIndex1);
                    if (path != null) {
                        File file = new File(path);
                        if (!file.exists()) {
                            // As in the document query, continue still advances the cursor.
                            continue;
                        }

                        File parent = file.getParentFile();
                        FileInfo info = map.get(parent);
                        if (info == null) {
                            info = new FileInfo(Uri.fromFile(parent), true);
                            map.put(parent, info);
                        }
                        info.count++;
                    }
                } while (cursor.moveToNext());
            }
            // The caller copies this view into its own list with addAll.
            return map.values();
        }
    }

    /**
     * Rejects missing or hidden entries, then decides directories by excludeDirectory and files by
     * the optional suffix list. Example: "Photo.JPG" has suffix "jpg" and passes the image filter;
     * "README" has suffix "" and fails it.
     */
    private static class MyFileFilter implements FileFilter {
        private static final String nomedia = ".nomedia";
        private final String[] containSuffix;
        /**
         * Starts false, so directories pass unless setExcludeDirectory(true) is called.
         */
        private boolean excludeDirectory;

        public MyFileFilter() {
            this(null);
        }

        public MyFileFilter(String[] containSuffix) {
            if (containSuffix != null) {
                this.containSuffix = containSuffix;
            } else {
                this.containSuffix = null;
            }
        }

        public void setExcludeDirectory(boolean excludeDirectory) {
            this.excludeDirectory = excludeDirectory;
        }

        @Override
        public boolean accept(File file) {
            if (!file.exists() || isInvisibleFile(file)) {
                return false;
            }

            if (file.isDirectory()) {
                return !excludeDirectory;
            }

            if (containSuffix != null) {
                final String suffix = FileUtil.getFileSuffix(file.getName());
                return FileUtil.contains(containSuffix, suffix);
            }
            return true;
        }

        /**
         * A .nomedia marker hides only the directory that holds it; a file named .nomedia is
         * hidden by the dot rule instead.
         */
        public static boolean isInvisibleFile(File file) {
            if (file.isDirectory() && new File(file, nomedia).exists()) {
                return true;
            }
            return file.getName().startsWith(".");
        }
    }
}
