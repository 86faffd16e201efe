/*
 * Batch download control for an array of URLs: cancel or start downloads, ask for or report
 * progress, or open the files, with subDir naming a subdirectory.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

public class MsgFiles extends Msg
{
    public static final int ACTION_CANCEL_DOWNLOAD = 0;
    public static final int ACTION_DOWNLOAD = 1;
    public static final int ACTION_INFO = 2;
    public static final int ACTION_GET_INFO = 3;
    public static final int ACTION_OPEN = 4;

    public int action;
    public int[] progress;
    public String[] urls;
    public String subDir;

    /**
     * 取消下载
     */
    public MsgFiles()
    {
        // A MsgFiles built without arguments is a cancel request, because ACTION_CANCEL_DOWNLOAD
        // is set here.
        this.action = ACTION_CANCEL_DOWNLOAD;
    }

    public MsgFiles(int action)
    {
        this.action = action;
    }

    public MsgFiles(int action, String[] urls)
    {
        this.action = action;
        this.urls = urls;
    }

    /**
     * 下载信息
     */
    public MsgFiles(String[] urls, int[] progress)
    {
        // Both arrays are stored by reference, so later changes by the caller show up in this
        // message.
        this.action = ACTION_INFO;
        this.urls = urls;
        this.progress = progress;
    }
}
