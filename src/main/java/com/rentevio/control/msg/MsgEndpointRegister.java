package com.rentevio.control.msg;

import com.rentevio.net.msg.Msg2;

/**
 * 被控客户端注册
 */
public class MsgEndpointRegister extends Msg2 {
    /**
     * 被控客户端系统ID
     */
    public String devId;
}
