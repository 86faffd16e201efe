/*
 * Stand-in for ftp4j's FTPFile (ftp4j is not served by a registry): one entry of a listing.
 */
package it.sauronsoftware.ftp4j;

import java.util.Date;

public class FTPFile {
    public static final int TYPE_FILE = 0;
    public static final int TYPE_DIRECTORY = 1;
    public static final int TYPE_LINK = 2;

    private final String name;
    private final int type;
    private final long size;
    private final Date modifiedDate;

    FTPFile(String name, int type, long size, Date modifiedDate) {
        this.name = name;
        this.type = type;
        this.size = size;
        this.modifiedDate = modifiedDate;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public long getSize() {
        return size;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }
}
