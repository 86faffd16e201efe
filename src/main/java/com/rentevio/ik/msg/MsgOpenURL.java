/*
 * Asks to open a URL as a document, image, media, live stream or lyrics file, as resType says.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 文件打开请求消息
 */
public class MsgOpenURL extends Msg
{
    public static final int RES_TYPE_DOCUMENT = 0;
    public static final int RES_TYPE_IMAGE = 1;
    public static final int RES_TYPE_MEDIA = 2;
    public static final int RES_TYPE_LIVE = 3;
    public static final int RES_TYPE_LRC = 4;

    public int resType;
    public String url;
    public int anim;

    /**
     * Defaults to a null URL with type document (0), so url has to be set before the message is
     * useful.
     */
    public MsgOpenURL()
    {
        this(null, RES_TYPE_DOCUMENT);
    }

    public MsgOpenURL(String url, int type)
    {
        this.url = url;
        this.resType = type;
    }
}
