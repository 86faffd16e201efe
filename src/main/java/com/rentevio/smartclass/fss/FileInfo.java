/*
 * Describes a file or directory as a tree of metadata nodes, built either from local File objects
 * or from a path plus a relative path. Name-derived values such as extension, base name and type
 * are computed on first use and cached, and a directory's size is the sum of its children's sizes.
 * updateChildrenParent walks the subtree below a node, linking each child to its parent through a
 * weak reference and rebuilding its relative path and url. FileComparator orders lists with
 * directories first, then newest first, then by name.
 */
package com.rentevio.smartclass.fss;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 文件信息
 */
@SuppressWarnings("unused")
public final class FileInfo {
    /** 文件类型 */
    public enum Type {
        /** 图片 */
        Image,
        /** 视频 */
        Video,
        /** 声音 */
        Audio,
        /** 文档 */
        Document,
        /** 其他 */
        Other
    }

    /**
     * Marks a size not yet computed; length() sums a directory's children only while the field
     * still holds this value.
     */
    private static final long UNKNOWN_SIZE = -1;
    private static final String EMPTY_STRING = "";

    private boolean directory;
    /**
     * Null for files, and also for directory nodes built by obtainFile(File) or getChildren, which
     * do not list nested entries.
     */
    private FileInfo[] children;
    private String filePath;
    private String fileName;
    private String fileNameNonExt;
    private String ext; // 扩展名
    private long fileSize = UNKNOWN_SIZE;
    private long lastModified;
    private String fileId;
    private Type type;
    private String quickMd5;
    private String ownerId;
    /**
     * Starts as a bare separator; updateChildrenParent and the three-argument obtainFile replace
     * it.
     */
    private String relativePath = File.separator;
    private String url;
    /**
     * Weak and transient, so a child does not keep its parent alive and the back link is left out
     * of Java serialization; getParent returns null when it is unset or the parent was collected.
     */
    private transient WeakReference<FileInfo> wParent;

    private FileInfo() {
    }

    /** 是否是文件 */
    public boolean isFile() {
        return !this.directory;
    }

    /** 是否是目录 */
    public boolean isDirectory() {
        return this.directory;
    }

    /** 获取子文件/目录 */
    public FileInfo[] getChildren() {
        return children;
    }

    /** 设置子文件/目录 */
    public void setChildren(FileInfo[] children) {
        this.children = children;
    }

    /** 获取文件/目录大小 */
    public long length() {
        // The sum is cached, so a later setChildren does not change a size that is already set,
        // including the one obtainDirectory sets at construction.
        if (this.fileSize == UNKNOWN_SIZE && this.directory) {
            this.fileSize = length(this.children);
        }
        return this.fileSize;
    }

    /** 获取文件/目录名（含扩展名） */
    public String getName() {
        return this.fileName;
    }

    /** 获取文件名（不含扩展名） */
    public String getNameNonExt() {
        if (this.fileNameNonExt == null)
            this.fileNameNonExt = getFileNameNonExt(this.fileName);
        return this.fileNameNonExt;
    }

    /** 文件/目录完整路径 */
    public String getAbsolutePath() {
        // A directory with no stored path falls back to its relative path, which is then cached as
        // its absolute path.
        if (this.directory && this.filePath == null)
            this.filePath = getRelativePath();
        return this.filePath;
    }

    /** 获取文件ID */
    public String getFileId() {
        return this.fileId;
    }

    /** 获取文件Owner */
    public String getOwnerId() {
        return this.ownerId;
    }

    /** 获取文件快速校验码 */
    public String getQuickMd5() {
        return this.quickMd5;
    }

    /** 获取文件扩展名（不含.） */
    public String getExt() {
        // Directories start with ext null, so the first call derives it from the name the same way
        // as for files, e.g. "photos.2" gives "2".
        if (this.ext == null)
            this.ext = getFileExt(this.fileName);
        return this.ext;
    }

    /** 获取文件类型 */
    public Type getType() {
        if (this.type == null) {
            // The Type that Util.getFileType returns for the extension is cached after the first
            // call.
            this.type = Util.getFileType(getExt());
        }
        return this.type;
    }

    /** 获取文件/目录最后修改时间 */
    public long lastModified() {
        return this.lastModified;
    }

    /** 获取文件所在目录 */
    public FileInfo getParent() {
        return this.wParent != null ? this.wParent.get() : null;
    }

    /** 获取文件相对路径 */
    final String getRelativePath() {
        return this.relativePath;
    }

    /** 获取文件的url（基础url加相对路径） */
    public String getUrl() {
        return this.url;
    }

    /**
     * 更新文件所在目录，这会影响自身及子文件的相对路径和url
     */
    final void updateChildrenParent(FileInfo parent, String baseUrl) {
        // A null parent makes this node a root, so its path becomes the separator plus its name,
        // e.g. "/docs".
        if (parent == null) {
            this.wParent = null;
            this.relativePath = File.separator + getName();
        } else {
            // Throws if the given parent is a file.
            if (!parent.directory)
                throw new RuntimeException("parent必需是目录");
            this.wParent = new WeakReference<>(parent);
            String parentPath = parent.getRelativePath();
            // Avoids a doubled separator: parent "/" with child "a.txt" gives "/a.txt", and parent
            // "/docs" gives "/docs/a.txt".
            if (parentPath.endsWith(File.separator)) {
                this.relativePath = parentPath + getName();
            } else {
                this.relativePath = parentPath + File.separator + getName();
            }
        }
        // Children are updated only after this node's own path is set, because each child builds
        // its path on its parent's relativePath.
        if (this.children != null)
            for (FileInfo fileInfo : this.children) {
                fileInfo.updateChildrenParent(this, baseUrl);
            }
        // e.g. baseUrl "B" with relative path "/docs/a.txt" gives "B/docs/a.txt"; children compute
        // their own url, so setting this one last does not affect them.
        this.url = baseUrl + relativePath;
    }

    public boolean equals(Object o) {
        if (o instanceof FileInfo) {
            FileInfo fileInfo = (FileInfo) o;
            // Two nodes are equal when their absolute paths match, which for a directory without a
            // stored path means its relative path.
            return fileInfo.getAbsolutePath().equals(this.getAbsolutePath());
        }
        return super.equals(o);
    }

    public String toString() {
        if (this.directory)
            return "目录：" + getRelativePath();
        else
            return "文件：" + getRelativePath();
    }

    /**
     * Builds a single node from a local File; a directory node gets no children and size 0.
     */
    public static FileInfo obtainFile(File file) {
        if (file.isDirectory()) {
            return obtainDirectory(file.getAbsolutePath(), file.getName(), null);
        } else {
            return obtainFile(file.getAbsolutePath(), file.getName(),
                    file.length(), file.lastModified());
        }
    }

    public static FileInfo[] getChildren(File directory) {
        return getChildren(directory, null);
    }

    /**
     * Lists one level only and applies the optional filter to each entry. Returns null when the
     * argument is not a directory, when listing fails, or when the directory is empty; if entries
     * exist but the filter rejects them all, the result is an empty array.
     */
    public static FileInfo[] getChildren(File directory, FileFilter filter) {
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null && files.length > 0) {
                List<FileInfo> fis = new ArrayList<>();
                for (File file : files) {
                    if (filter == null || filter.accept(file)) {
                        if (file.isDirectory()) {
                            fis.add(obtainDirectory(file.getAbsolutePath(),
                                    file.getName(), null));
                        } else {
                            fis.add(obtainFile(file.getAbsolutePath(),
                                    file.getName(), file.length(), file
                                            .lastModified()));
                        }
                    }
                }
                FileInfo[] fileInfos = new FileInfo[fis.size()];
                fis.toArray(fileInfos);
                return fileInfos;
            }
        }
        return null;
    }

    private static FileInfo obtainFile(String path, String name, long fileSize,
                                       long lastModified) {
        return obtainFile(path, name, fileSize, lastModified, null, null);
    }

    private static FileInfo obtainFile(String path, String name, long fileSize,
                                       long lastModified, String quickMd5, String ownerId) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.directory = false;
        fileInfo.children = null;
        fileInfo.filePath = path;
        fileInfo.fileName = name;
        // getFileNameNonExt needs a non-null name.
        fileInfo.fileNameNonExt = getFileNameNonExt(name);
        fileInfo.fileSize = fileSize;
        fileInfo.lastModified = lastModified;
        // The id is the modification time as decimal text, e.g. 12345 gives "12345", so files with
        // equal times share an id.
        fileInfo.fileId = String.valueOf(lastModified);
        fileInfo.quickMd5 = quickMd5;
        fileInfo.ownerId = ownerId;
        fileInfo.ext = getFileExt(fileInfo.fileName);
        return fileInfo;
    }

    /**
     * Size is summed from the given children at construction, and null children give 0.
     */
    static FileInfo obtainDirectory(String path, String name,
                                    FileInfo[] children) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.directory = true;
        fileInfo.children = children;
        fileInfo.filePath = path;
        fileInfo.fileName = name;
        fileInfo.fileNameNonExt = name;
        fileInfo.fileSize = length(children);
        fileInfo.quickMd5 = null;
        fileInfo.ownerId = null;
        fileInfo.ext = null;
        return fileInfo;
    }

    /**
     * Creates a file node with size and time 0 and makes the relative path start with the
     * separator, e.g. "docs/a.txt" becomes "/docs/a.txt" when the separator is "/"; a null
     * relative path keeps the default.
     */
    static FileInfo obtainFile(String path, String name, String relativePath) {
        FileInfo fileInfo = obtainFile(path, name, 0, 0);
        if (relativePath != null) {
            if (relativePath.startsWith(File.separator)) {
                fileInfo.relativePath = relativePath;
            } else {
                fileInfo.relativePath = File.separator + relativePath;
            }
        }
        return fileInfo;
    }

    /**
     * Sums child sizes recursively through length() and skips null entries; a null array gives 0.
     */
    private static long length(FileInfo[] children) {
        if (children == null) {
            return 0;
        } else {
            long size = 0;
            for (FileInfo child : children) {
                if (child != null) {
                    size += child.length();
                }
            }
            return size;
        }
    }

    /**
     * Returns the text after the last dot, lowercased: "Report.PDF" gives "pdf" and "a.tar.gz"
     * gives "gz"; a name with no dot, or a null name, gives the empty string.
     */
    private static String getFileExt(String fileName) {
        if (fileName != null) {
            final char ch = '.';
            int start = fileName.lastIndexOf(ch);
            if (start != -1) {
                return fileName.substring(start + 1).toLowerCase();
            }
        }
        return EMPTY_STRING;
    }

    /**
     * Returns the text before the last dot: "a.tar.gz" gives "a.tar", and "README" stays as it is;
     * throws on a null name.
     */
    private static String getFileNameNonExt(String fileName) {
        final char ch = '.';
        int end = fileName.lastIndexOf(ch);
        return end != -1 ? fileName.substring(0, end) : fileName;
    }

    /**
     * Puts directories before files. When both times are positive, the newer entry comes first; if
     * either time is 0 or less, the two are ordered by name in String order. Only the sign of the
     * ±1000 results matters.
     */
    public static class FileComparator implements Comparator<FileInfo> {
        public int compare(FileInfo lhs, FileInfo rhs) {
            if (lhs.directory && !rhs.directory)
                return -1000;
            else if (!lhs.directory && rhs.directory)
                return 1000;
            else if (lhs.lastModified > 0 && rhs.lastModified > 0) {
                if (lhs.lastModified > rhs.lastModified) {
                    return -1000;
                } else if (lhs.lastModified < rhs.lastModified) {
                    return 1000;
                } else {
                    return 0;
                }
            } else {
                return lhs.fileName.compareTo(rhs.fileName);
            }
        }
    }
}
