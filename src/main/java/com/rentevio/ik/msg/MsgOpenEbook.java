/*
 * Request to open an e-book at the given URL; url stays null until set.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 文件打开请求消息
 */
public class MsgOpenEbook extends Msg
{
    public String url;

    public MsgOpenEbook()
    {
    }

    public MsgOpenEbook(String url)
    {
        this.url = url;
    }
}
