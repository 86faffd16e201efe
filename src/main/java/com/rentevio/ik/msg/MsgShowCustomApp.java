package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 打开自定义应用
 */
public class MsgShowCustomApp extends Msg
{
    /**
     * Both fields stay null until set. Nothing here checks them.
     */
    public String name;
    public String path;
}
