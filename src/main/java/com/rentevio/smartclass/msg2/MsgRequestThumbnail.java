package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

/**
 * 请求设备截屏，回复MsgThumbnail
 */
public class MsgRequestThumbnail extends Msg2 {
    /**
     * 截图指定缩图的宽度
     */
    public int width;

    /**
     * 请求码
     */
    public int requestCode;
}
