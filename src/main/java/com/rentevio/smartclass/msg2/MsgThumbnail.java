package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

/**
 * 截屏消息
 */
public class MsgThumbnail extends Msg2 {
    /**
     * 设备名称
     */
    public String devName;
    /**
     * 请求码
     */
    public int requestCode;
}
