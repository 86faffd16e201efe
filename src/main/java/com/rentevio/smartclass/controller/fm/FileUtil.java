/*
 * Static helpers for this package: suffix lists per media category, suffix extraction and lookup,
 * recursive file listing, MIME type and icon choice by suffix, and thin delegates to shared
 * utility and file-provider classes. Matching is exact against lowercase lists, and becomes
 * case-insensitive only because getFileSuffix lowercases its result.
 */
package com.rentevio.smartclass.controller.fm;

import android.content.Context;
import android.net.Uri;

import com.rentevio.smartclass.CFileProvider;
import com.rentevio.smartclass.controller.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class FileUtil {
    /**
     * Lowercase and without dots, to match getFileSuffix output.
     */
    static final String[] SUPPORT_IMAGE_TYPE_ARRAY = {"jpg", "png", "bmp", "gif"};
    static final String[] SUPPORT_AUDIO_TYPE_ARRAY = {"aac", "m4a", "mp3", "wav", "flac", "amr", "ogg", "wma", "ape"};
    static final String[] SUPPORT_VIDEO_TYPE_ARRAY = {"mp4", "avi", "mkv", "mov", "rmvb", "flv", "wmv", "mpg", "vob", "3gp"};
    static final String[] SUPPORT_DOCUMENT_TYPE_ARRAY = {"txt", "html", "pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "rtf", "xps"};

    /**
     * Flattens a tree into visible files at any depth, each with its lastModified, and adds no
     * directory entries. Directories are entered even when their names start with a dot, since
     * only file names are checked. A visible plain file returns just itself, and a missing path
     * returns an empty list.
     */
    static List<FileInfo> listFiles(File file) {
        final List<FileInfo> list = new ArrayList<>();
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null for unreadable directories, which are skipped.
            if (files != null && files.length > 0) {
                for (File value : files) {
                    if (value.isDirectory()) {
                        list.addAll(listFiles(value));
                    } else if (value.isFile() && !value.getName().startsWith(".")) {
                        FileInfo info = new FileInfo(Uri.fromFile(value), false);
                        info.dateModified = value.lastModified();
                        list.add(info);
                    }
                }
            }
        } else if (file.isFile() && !file.getName().startsWith(".")) {
            FileInfo info = new FileInfo(Uri.fromFile(file), false);
            info.dateModified = file.lastModified();
            list.add(info);
        }
        return list;
    }

    /**
     * Delegates to the shared utility class of the same name.
     */
    public static void fileScan(Context context, File file) {
        com.rentevio.common.utils.FileUtil.fileScan(context, file);
    }

    public static long fileSize(File file) {
        return com.rentevio.common.utils.FileUtil.fileSize(file);
    }

    private static final String EMPTY_STRING = "";

    /**
     * 获取文件后缀
     *
     * @param filename 文件名
     * @return 文件后缀
     */
    static String getFileSuffix(String filename) {
        // Takes the text after the last dot, lowercased. Example: "Report.Final.PDF" gives "pdf",
        // "archive." gives "", ".nomedia" gives "nomedia", and null or a dotless name gives "".
        if (filename != null) {
            int index = filename.lastIndexOf('.');
            if (index != -1) {
                return filename.substring(index + 1).toLowerCase();
            }
        }
        return EMPTY_STRING;
    }

    /**
     * 查询数组中是否包含指定对象
     *
     * @param strings 字符串数组
     * @param suffix  字符串
     * @return true - 包含<br>false - 不包含
     */
    static boolean contains(String[] strings, String suffix) {
        // Comparison is exact and case-sensitive; an entry in strings must not be null.
        for (String s : strings) {
            if (s.equals(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取文件的MimeType
     *
     * @param filename 文件名
     * @return 文件的MimeType
     */
    static String getMIMEType(String filename) {
        final String suffix = getFileSuffix(filename);
        if (suffix.equals("apk")) {
            return "application/vnd.android.package-archive";
        } else if (suffix.equals("zip")) {
            return "application/zip";
        } else if (suffix.equals("rar")) {
            return "application/x-rar-compressed";
        } else if (suffix.equals("pdf")) {
            return "application/pdf";
        } else if (suffix.equals("xps")) {
            return "application/vnd.ms-xpsdocument";
        } else if (suffix.equals("doc") || suffix.equals("docx")) {
            return "application/msword";
        } else if (suffix.equals("ppt") || suffix.equals("pptx")) {
            return "application/mspowerpoint";
        } else if (suffix.equals("xls") || suffix.equals("xlsx")) {
            return "application/vnd.ms-excel";
        } else if (suffix.equals("txt") || suffix.equals("html")) {
            return "text/plain";
        } else if (suffix.equals("rtf")) {
            return "text/rtf";
        } else if (suffix.equals("swf")) {
            return "application/x-shockwave-flash";
        } else if (contains(SUPPORT_VIDEO_TYPE_ARRAY, suffix)) {
            return "video/*";
        } else if (contains(SUPPORT_AUDIO_TYPE_ARRAY, suffix)) {
            return "audio/*";
        } else if (contains(SUPPORT_IMAGE_TYPE_ARRAY, suffix)) {
            return "image/*";
        }
        return "*/*";
    }

    /**
     * Directories get the folder icon before any suffix test. The prefix tests let "pptx" and
     * "docx" share the ppt and doc icons. Specific icons such as mp3 are tested before the
     * category lists, so an mp3 file never gets the generic audio icon.
     */
    static int getMIMETypeIcon(FileInfo info) {
        if (info.isDirectory()) {
            return R.mipmap.core__file_type_folder;
        }

        final String suffix = getFileSuffix(info.getName());
        if (suffix.equals("apk")) {
            return R.mipmap.core__file_type_apk;
        } else if (suffix.startsWith("ppt")) {
            return R.mipmap.core__file_type_ppt;
        } else if (suffix.startsWith("doc")) {
            return R.mipmap.core__file_type_doc;
        } else if (suffix.equals("pdf")) {
            return R.mipmap.core__file_type_pdf;
        } else if (suffix.equals("txt")) {
            return R.mipmap.core__file_type_txt;
        } else if (suffix.equals("mp3")) {
            return R.mipmap.core__file_type_mp3;
        } else if (suffix.equals("mp4")) {
            return R.mipmap.core__file_type_mp4;
        } else if (contains(SUPPORT_VIDEO_TYPE_ARRAY, suffix)) {
            return R.mipmap.core__file_type_video;
        } else if (contains(SUPPORT_AUDIO_TYPE_ARRAY, suffix)) {
            return R.mipmap.core__file_type_audio;
        } else if (contains(SUPPORT_IMAGE_TYPE_ARRAY, suffix)) {
            return R.mipmap.core__file_type_image;
        } else if (contains(SUPPORT_DOCUMENT_TYPE_ARRAY, suffix)) {
            return R.mipmap.core__file_type_document;
        }
        return R.mipmap.core__file_type_default;
    }

    /**
     * Same chain for a raw suffix. It does no lowercasing, so the caller must pass a non-null
     * lowercase suffix.
     */
    static int getMIMETypeIcon(String suffix) {
        if (suffix.equals("apk")) {
            return R.mipmap.core__file_type_apk;
        } else if (suffix.startsWith("ppt")) {
            return R.mipmap.core__file_type_ppt;
        } else if (suffix.startsWith("doc")) {
            return R.mipmap.core__file_type_doc;
        } else if (suffix.equals("pdf")) {
            return R.mipmap.core__file_type_pdf;
        } else if (suffix.equals("txt")) {
            return R.mipmap.core__file_type_txt;
        } else if (suffix.equals("mp3")) {
            return R.mipmap.core__file_type_mp3;
        } else if (suffix.equals("mp4")) {
            return R.mipmap.core__file_type_mp4;
        } else if (contains(SUPPORT_VIDEO_TYPE_ARRAY, suffix)) {
            return R.mipmap.core__file_type_video;
        } else if (contains(SUPPORT_AUDIO_TYPE_ARRAY, suffix)) {
            return R.mipmap.core__file_type_audio;
        } else if (contains(SUPPORT_IMAGE_TYPE_ARRAY, suffix)) {
            return R.mipmap.core__file_type_image;
        } else if (contains(SUPPORT_DOCUMENT_TYPE_ARRAY, suffix)) {
            return R.mipmap.core__file_type_document;
        }
        return R.mipmap.core__file_type_default;
    }

    /**
     * Opening is handed to the app's file provider class.
     */
    public static void openUri(Context context, Uri uri) {
        CFileProvider.openUri(context, uri);
    }

    public static void openFile(Context context, File file) {
        CFileProvider.openFile(context, file);
    }
}
