package com.rentevio.control.msg;

import com.rentevio.net.msg.Msg2;

/**
 * 音频数据
 */
public class MsgMediaDataA extends Msg2 {
    /**
     * 时间戳
     */
    public long timeStamp;
}
