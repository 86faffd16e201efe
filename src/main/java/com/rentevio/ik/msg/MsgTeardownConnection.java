package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 服务端断开连接
 */
public class MsgTeardownConnection extends Msg
{
    /** 断开原因 */
    public String error;
}
