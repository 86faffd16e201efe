package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

/**
 * 握手
 */
public class MsgHandshake extends Msg2 {
    /** 与主控端密码匹配的标签 */
    public String tag;
}
