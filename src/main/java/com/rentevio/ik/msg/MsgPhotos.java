/*
 * Opens a set of image URLs, where index points into urls; for three URLs it ranges from 0 to 2.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 图片打开请求
 */
public class MsgPhotos extends Msg
{
    public String[] urls;
    public int index;

    public MsgPhotos()
    {
    }

    public MsgPhotos(String[] urls, int index)
    {
        this.urls = urls;
        this.index = index;
    }
}
