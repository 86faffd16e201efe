package com.rentevio.control.msg;

import com.rentevio.net.msg.Msg2;

/**
 * 被控客户端登录
 */
public class MsgEndpointLogin extends Msg2 {
    /**
     * 被控客户端名称
     */
    public String devName;
}
