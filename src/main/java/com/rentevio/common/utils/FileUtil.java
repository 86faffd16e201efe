/*
 * Static helpers for local files on Android: MD5 hashing, recursive listing, deleting, sizing and
 * media scanning of file trees, copying and moving single files, reading and writing whole byte
 * arrays, and classifying files by extension. The extension helpers work as one chain: getFileExt
 * lower-cases the text after the last dot, and isImage, isVideo, isAudio and getMIMEType match
 * that text against the fixed arrays through contains. The static FileTypeMap is filled once when
 * the class loads and is read back only by getExtensionsOfMimeType. Most I/O failures are printed
 * and returned as null or false rather than thrown.
 */
package com.rentevio.common.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class FileUtil {

    /**
     * Returned by getFileExt when the name is null or has no dot.
     */
    private static final String EMPTY_STRING = "";
    /**
     * Result of formatFileSize for zero or negative sizes.
     */
    private static final String EMPTY = "0 B";
    /**
     * Formats for formatFileSize: plain bytes take an int, KB shows one decimal and MB shows two.
     */
    private static final String B_FORMAT = "%d B";
    private static final String KB_FORMAT = "%.1f KB";
    private static final String MB_FORMAT = "%.2f MB";

    /**
     * Lower-case extensions without dots, matched exactly by contains; getFileExt lower-cases its
     * result, so upper-case file names still match.
     */
    private static final String[] SUPPORT_IMAGE_TYPE_ARRAY = new String[]{"jpg", "png", "bmp", "gif"};
    private static final String[] SUPPORT_AUDIO_TYPE_ARRAY = new String[]{"aac", "m4a", "mp3", "wav", "flac", "amr", "ogg", "wma", "ape"};
    private static final String[] SUPPORT_VIDEO_TYPE_ARRAY = new String[]{"mp4", "avi", "mkv", "mov", "rmvb", "flv", "wmv", "mpg", "vob", "3gp"};
    private static final String[] SUPPORT_DOCUMENT_TYPE_ARRAY = new String[]{"txt", "html", "pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "rtf", "xps"};

    /**
     * Maps an extension to a MIME type and is filled once by the static block below; getMIMEType
     * does not read it. Several keys share a value, so a reverse lookup can return more than one
     * extension, for example "video/mpeg" gives mpeg and mpg.
     */
    private static HashMap<String, String> FileTypeMap = new HashMap<>();

    static {
        // 压缩包
        FileTypeMap.put("zip", "application/zip");
        FileTypeMap.put("rar", "application/x-rar-compressed");

        // 文档类
        FileTypeMap.put("doc", "application/msword");
        FileTypeMap.put("docx", "application/msword");
        FileTypeMap.put("ppt", "application/vnd.ms-powerpoint");
        FileTypeMap.put("pptx", "application/vnd.ms-powerpoint");
        FileTypeMap.put("xls", "application/vnd.ms-excel");
        FileTypeMap.put("xlsx", "application/vnd.ms-excel");
        FileTypeMap.put("xps", "application/vnd.ms-xpsdocument");
        FileTypeMap.put("pdf", "application/pdf");
        FileTypeMap.put("rtf", "application/rtf");
        FileTypeMap.put("txt", "text/plain");
        // 图片类
        FileTypeMap.put("webp", "image/webp");
        FileTypeMap.put("jpeg", "image/jpeg");
        FileTypeMap.put("jpg", "image/jpg");
        FileTypeMap.put("png", "image/png");
        FileTypeMap.put("gif", "image/gif");
        FileTypeMap.put("bmp", "image/x-ms-bmp");

        // 音频文件
        FileTypeMap.put("mp3", "audio/mp3");
        FileTypeMap.put("m4a", "audio/mp4");
        FileTypeMap.put("aac", "audio/aac");

        // 视频文件
        FileTypeMap.put("avi", "video/avi");
        FileTypeMap.put("mp4", "video/mp4");
        FileTypeMap.put("m4v", "video/mp4");
        FileTypeMap.put("mkv", "video/x-matroska");
        FileTypeMap.put("webm", "video/webm");
        FileTypeMap.put("mov", "video/quicktime");
        FileTypeMap.put("mpeg", "video/mpeg");
        FileTypeMap.put("mpg", "video/mpeg");
    }


    /**
     * MD5校验
     */
    public static String getFileMD5(File file) {
        // isFile is false for both directories and missing paths, so both return null.
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in;
        byte buffer[] = new byte[1024];
        int len;
        // Reads the file in 1 KB chunks into the digest, so memory use stays fixed whatever the
        // file size; any exception, including a read error, gives null.
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // An MD5 digest is 16 bytes, so the result is 32 lower-case hex characters.
        return bytes2hex(digest.digest());
    }

    /**
     * Writes two lower-case hex digits per byte, high nibble first; & 0xF drops the sign bits that
     * widening to int copies into the shift, so byte -1 (0xFF) gives "ff" and never an
     * out-of-range index.
     */
    public static String bytes2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            sb.append("0123456789abcdef".charAt(((int) (bytes[i]) >> 4) & 0xF));
            sb.append("0123456789abcdef".charAt(((int) (bytes[i]) & 0xF)));
        }
        return sb.toString();
    }

    /**
     * Appends every regular file under dir to files, depth first, in the order listFiles returns
     * them; a path that is neither file nor directory adds nothing, and a directory whose listing
     * is null is skipped.
     */
    public static void listFiles(File dir, List<File> files) {
        if (dir.isFile()) {
            files.add(dir);
        } else if (dir.isDirectory()) {
            File[] list = dir.listFiles();
            if (list != null) {
                for (File f : list) {
                    listFiles(f, files);
                }
            }
        }
    }

    /**
     * 删除文件或目录(递归删除子目录)
     *
     * @param file 文件或文件夹
     */
    public static void deleteFile(File file) {
        if (file.isFile()) {// 判断是否文件
            file.delete();
        } else if (file.isDirectory()) {// 否则如果它是一个目录
            File[] files = file.listFiles();// 声明目录下所有的文件 files[];
            // A null listing or an empty directory is deleted directly, with no recursion.
            if (files == null || files.length == 0) {// 目录为空
                file.delete();// 删除文件夹
                return;
            }

            // Children go first because File.delete fails on a non-empty directory; results of
            // delete are not checked, so part of a tree can remain.
            for (int i = 0; i < files.length; i++) {// 遍历目录下所有的文件
                deleteFile(files[i]);// 把每个文件用这个方法进行迭代
            }
            file.delete();// 删除文件夹
        }
    }

    /**
     * Sums the lengths of all regular files under file, recursing into subdirectories; a missing
     * path or an unlistable directory counts as 0.
     */
    public static long fileSize(File file) {
        long size = 0L;
        if (file.isFile()) {
            size += file.length();
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        size += files[i].length();
                    } else if (files[i].isDirectory()) {
                        size += fileSize(files[i]);
                    }
                }
            }
        }
        return size;
    }


    // 刷新媒体库
    public static void fileScan(Context context, Uri uri) {
        // Broadcasts the media scanner's scan-file action so the system media index picks up the
        // given content.
        Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);
        context.sendBroadcast(scanIntent);
    }

    // 刷新媒体库
    public static void fileScan(Context context, File file) {
        // Directories are walked recursively and one broadcast is sent per regular file, since
        // each broadcast carries a single file Uri.
        if (file.isFile()) {
            Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file));
            context.sendBroadcast(scanIntent);
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    fileScan(context, files[i]);
                }
            }
        }
    }

    public static boolean copyFileTo(final File inFile, final File outFile) {
        // File-to-file copies only; an existing directory on either side gives false.
        if (inFile.isDirectory() || outFile.isDirectory()) {
            return false;
        }

        File outFileParent = outFile.getParentFile();
        // Creates the destination's parent folders when needed; a destination with no parent, such
        // as a bare relative name, is rejected.
        if (outFileParent == null || (!outFileParent.isDirectory() && !outFileParent.mkdirs())) {
            return false;
        }

        FileInputStream in = null;
        FileOutputStream out = null;

        boolean isSuccess = true;

        try {
            in = new FileInputStream(inFile);
            // FileOutputStream truncates an existing destination, so the copy overwrites it.
            out = new FileOutputStream(outFile);

            byte[] buffer = new byte[1024];

            // Copies in 1 KB chunks until read returns -1 at end of stream.
            for (int num = in.read(buffer); num != -1; num = in.read(buffer)) {
                out.write(buffer, 0, num);
            }
            out.flush();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            isSuccess = false;
        } catch (IOException e3) {
            e3.printStackTrace();
            isSuccess = false;
        } finally {
            // Both streams are closed here on every path; close errors are printed and do not
            // change the result.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        return isSuccess;
    }

    public static boolean moveFileTo(File inFile, File outFile) {
        if (inFile.isDirectory() || outFile.isDirectory()) {
            return false;
        }

        File parent = outFile.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }

        boolean success = false;
        // An existing destination is overwritten by copying and the source stays in place;
        // otherwise renameTo is tried, which returns false when the platform cannot rename, for
        // example across file systems.
        if (outFile.exists()) {
            success = copyFileTo(inFile, outFile);
        } else {
            success = inFile.renameTo(outFile);
        }
        return success;
    }

    /**
     * Reads the stream to its end in 64 KB chunks and hands both streams to IOUtil.close
     * afterwards, whether or not reading succeeded; a null stream or a read error gives null.
     */
    public static byte[] stream2Bytes(InputStream in) {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[0x10000];
            for (int num = in.read(buffer); num != -1; num = in.read(buffer)) {
                out.write(buffer, 0, num);
            }

            out.flush();
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            IOUtil.close(out);
            IOUtil.close(in);
        }
    }

    // will load all bytes to memory.
    public static byte[] file2Bytes(File file) {
        long length = file.length();
        // An empty or missing file (length 0) and a file larger than the largest Java array both
        // give null.
        if (length <= 0 || length > Integer.MAX_VALUE) {
            return null;
        }

        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            byte[] data = new byte[(int) length];
            // Only one read is made, and the data is returned only if that read fills the whole
            // array; otherwise the method falls through to null.
            if (length == stream.read(data)) {
                return data;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    // will write all bytes to file.
    public static boolean bytes2File(File file, byte[] data) {
        // Writes the whole array.
        return bytes2File(file, data, 0, data.length);
    }

    /**
     * Writes first to a temporary file in the target's folder, then deletes any existing target
     * and renames the temp into place, so a failed write leaves the old file untouched and removes
     * the partial temp file.
     */
    public static boolean bytes2File(File file, byte[] data, int offset, int count) {
        File foleder = file.getParentFile();
        foleder.mkdirs();
        // nanoTime gives the temp name, and keeping the temp in the same folder keeps the rename
        // within one file system.
        File tempFile = new File(foleder, System.nanoTime() + ".tmp");
        boolean success = false;

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(tempFile);
            out.write(data, offset, count);
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (success) {
            if (file.exists()) {
                file.delete();
            }
            tempFile.renameTo(file);
        } else {
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }

        return success;
    }

    /**
     * Thresholds are strict: 1024 gives "1024 B", 1536 gives "1.5 KB", 1048576 gives "1024.0 KB"
     * and 3145728 gives "3.00 MB"; Locale.US keeps a dot as the decimal separator.
     */
    public static String formatFileSize(long sizeBytes) {
        if (sizeBytes > 1024 * 1024) {
            return String.format(Locale.US, MB_FORMAT, sizeBytes / 1024.f / 1024.f);
        } else if (sizeBytes > 1024) {
            return String.format(Locale.US, KB_FORMAT, sizeBytes / 1024.f);
        } else if (sizeBytes > 0) {
            return String.format(Locale.US, B_FORMAT, (int) sizeBytes);
        } else {
            return EMPTY;
        }
    }

    /**
     * Returns the text after the last dot, lower-cased: "Photo.JPG" gives "jpg", "a.tar.gz" gives
     * "gz", a trailing dot gives an empty string and ".bashrc" gives "bashrc".
     */
    public static String getFileExt(String fileName) {
        if (fileName != null) {
            int pos = fileName.lastIndexOf('.');
            if (pos != -1) {
                return fileName.substring(pos + 1).toLowerCase();
            }
        }
        return EMPTY_STRING;
    }

    /**
     * Cuts at the last dot, so "a.tar.gz" gives "a.tar"; a name with no dot comes back unchanged,
     * and fileName must not be null.
     */
    public static String getFileNameNoExt(String fileName) {
        int pos = fileName.lastIndexOf('.');
        if (pos != -1) {
            return fileName.substring(0, pos);
        }
        return fileName;
    }

    /**
     * Checks only the name's extension, not the contents or whether the file exists.
     */
    public static boolean isImage(File file) {
        String fileExt = getFileExt(file.getName());
        return isImage(fileExt);
    }

    public static boolean isImage(String fileExt) {
        return contains(SUPPORT_IMAGE_TYPE_ARRAY, fileExt);
    }


    public static boolean isVideo(File file) {
        String fileExt = getFileExt(file.getName());
        return isVideo(fileExt);
    }

    public static boolean isVideo(String fileExt) {
        return contains(SUPPORT_VIDEO_TYPE_ARRAY, fileExt);
    }

    public static boolean isAudio(File file) {
        String fileExt = getFileExt(file.getName());
        return isAudio(fileExt);
    }

    public static boolean isAudio(String fileExt) {
        return contains(SUPPORT_AUDIO_TYPE_ARRAY, fileExt);
    }

    /**
     * Exact, case-sensitive match; a null text gives false because equals is called on the array
     * entries.
     */
    private static boolean contains(String[] array, String text) {
        for (String s : array) {
            if (s.equals(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取文件对应的 MIME 类型
     */
    public static String getMIMEType(String fileExt) {
        String mimeType;
        if (fileExt.equals("apk")) {
            mimeType = "application/vnd.android.package-archive";
        } else if (fileExt.equals("zip")) {
            mimeType = "application/zip";
        } else if (fileExt.equals("rar")) {
            mimeType = "application/x-rar-compressed";
        } else if (fileExt.equals("pdf")) {
            mimeType = "application/pdf";
        } else if (fileExt.equals("xps")) {
            mimeType = "application/vnd.ms-xpsdocument";
        } else if (fileExt.equals("doc") || fileExt.equals("docx")) {
            mimeType = "application/msword";
        } else if (fileExt.equals("ppt") || fileExt.equals("pptx")) {
            mimeType = "application/mspowerpoint";
        } else if (fileExt.equals("xls") || fileExt.equals("xlsx")) {
            mimeType = "application/vnd.ms-excel";
        } else if (fileExt.equals("txt") || fileExt.equals("html")) {
            mimeType = "text/plain";
        } else if (fileExt.equals("rtf")) {
            mimeType = "application/rtf";
        } else if (fileExt.equals("swf")) {
            mimeType = "application/x-shockwave-flash";
        } else if (contains(SUPPORT_VIDEO_TYPE_ARRAY, fileExt)) {
            mimeType = "video/" + fileExt;
        } else if (contains(SUPPORT_AUDIO_TYPE_ARRAY, fileExt)) {
            mimeType = "audio/" + fileExt;
        } else if (contains(SUPPORT_IMAGE_TYPE_ARRAY, fileExt)) {
            mimeType = "image/" + fileExt;
        } else {
            mimeType = "*/*";
        }
        return mimeType;
    }

    /**
     * Reverse lookup by exact value in FileTypeMap: "video/mp4" gives mp4 and m4v in HashMap
     * order, and an unknown type gives an empty list.
     */
    public static List<String> getExtensionsOfMimeType(String mimetype) {
        List<String> extensions = new ArrayList<>();
        for (Map.Entry<String, String> entry : FileTypeMap.entrySet()) {
            if (mimetype.equals(entry.getValue())) {
                extensions.add(entry.getKey());
            }
        }
        return extensions;
    }
}
