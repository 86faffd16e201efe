/*
 * Computes a quick fingerprint of a local file, searches a folder tree for a file matching a name,
 * size and fingerprint, derives parent paths and file types from extensions, and logs under one
 * shared tag. queryFileFrom compares against getQuickMd5 output, so the expected fingerprint must
 * be built the same way (head and tail for large files) or no file will ever match.
 */
package com.rentevio.smartclass.fss;

import android.util.Log;

import com.rentevio.common.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;

public final class Util {
    /**
     * Log tag shared by printInfo and printError.
     */
    private static final String TAG = "文件共享服务";
    /**
     * Extension lists read by getFileType; entries are lowercase and matched exactly, so "JPG"
     * falls through to Other.
     */
    private static final String[] IMAGE_TYPE_ARRAY = {"jpg", "jpeg", "png", "bmp", "gif", "webp"};
    private static final String[] AUDIO_TYPE_ARRAY = {"aac", "m4a", "mp3", "wav", "flac", "amr", "ogg", "wma", "ape"};
    private static final String[] VIDEO_TYPE_ARRAY = {"mp4", "avi", "mkv", "mov", "rmvb", "flv", "wmv", "mpg", "vob", "3gp"};
    private static final String[] DOCUMENT_TYPE_ARRAY = {"txt", "html", "pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "rtf", "xps"};

    /**
     * Returns a hex MD5, or null for a non-file or on any read error. Files larger than two 2 MiB
     * segments hash only the first and last segment: a 10 MiB file hashes bytes 0 to 2 MiB, then 8
     * to 10 MiB. A file of 4 MiB or less goes to FileUtil.getFileMD5.
     */
    public static String getQuickMd5(File file) {
        if (file.isFile()) {
            long totalLen = file.length();
            int packageSize = 2 * 1024 * 1024; // 2M
            // 大于两个分段时只计算首尾各一段
            if (totalLen > 2L * packageSize) {
                byte[] buf = new byte[1024];
                int len;
                MessageDigest md5 = null;
                RandomAccessFile raf = null;
                try {
                    md5 = MessageDigest.getInstance("MD5");
                    raf = new RandomAccessFile(file, "r");
                    int readLen = 0;
                    // Each read is capped at what remains of the segment, so the loop stops at
                    // exactly packageSize bytes, or earlier at end of file.
                    while ((len = raf.read(buf, 0, Math.min(buf.length, packageSize - readLen))) != -1) {
                        md5.update(buf, 0, len);
                        readLen += len;
                        if (readLen == packageSize) {
                            break;
                        }
                    }
                    // Jumps to the start of the last segment; because totalLen exceeds two
                    // segments, the two hashed ranges never overlap.
                    raf.seek(totalLen - packageSize);
                    readLen = 0;
                    while ((len = raf.read(buf, 0, Math.min(buf.length, packageSize - readLen))) != -1) {
                        md5.update(buf, 0, len);
                        readLen += len;
                        if (readLen == packageSize) {
                            break;
                        }
                    }
                    return FileUtil.bytes2hex(md5.digest());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (raf != null) {
                        try {
                            raf.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return null;
            } else {
                return FileUtil.getFileMD5(file);
            }
        }
        return null;
    }

    /**
     * Depth-first search from folder, which may be a directory or a single file, for the first
     * file whose size, name and quick MD5 all match; returns null if none does. Size and name are
     * checked first so the hash is only computed for real candidates, and hex strings compare
     * ignoring case. A directory that cannot be listed is skipped.
     */
    static File queryFileFrom(File folder, String fileName, String quickMd5, long fileSize) {
        File result = null;
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    result = queryFileFrom(file, fileName, quickMd5, fileSize);
                    if (result != null) {
                        break;
                    }
                }
            }
        } else if (folder.isFile() && folder.length() == fileSize && folder.getName().equals(fileName)) {
            String md5 = getQuickMd5(folder); // 此方法是快速算MD5
            if (md5 != null && md5.equalsIgnoreCase(quickMd5)) {
                result = folder;
            }
        }
        return result;
    }

    /**
     * Returns the text before the last separator: "/a/b/c.txt" gives "/a/b" and "/c" gives an
     * empty string. A name without a separator, an empty string, or null gives null.
     */
    static String getParentPath(String path) {
        if (path != null && path.length() > 0) {
            int index = path.lastIndexOf(File.separator);
            if (index != -1) {
                return path.substring(0, index);
            }
        }
        return null;
    }

    /**
     * Checks the image, video, audio and document lists in that order; any other extension,
     * including null, is Other.
     */
    static FileInfo.Type getFileType(String ext) {
        if (contains(IMAGE_TYPE_ARRAY, ext)) {
            return FileInfo.Type.Image;
        } else if (contains(VIDEO_TYPE_ARRAY, ext)) {
            return FileInfo.Type.Video;
        } else if (contains(AUDIO_TYPE_ARRAY, ext)) {
            return FileInfo.Type.Audio;
        } else if (contains(DOCUMENT_TYPE_ARRAY, ext)) {
            return FileInfo.Type.Document;
        }
        return FileInfo.Type.Other;
    }

    private static boolean contains(String[] a, String key) {
        for (String s : a) {
            if (s.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null message is logged as the text "null".
     */
    static void printInfo(String msg) {
        Log.i(Util.TAG, msg == null ? "null" : msg);
    }

    static void printError(String msg) {
        Log.e(Util.TAG, msg == null ? "null" : msg);
    }
}
