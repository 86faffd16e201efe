package com.rentevio.control.msg;

/**
 * 音频数据
 */
public class MsgMediaDataA extends Msg2 {
    /**
     * 时间戳
     */
    public long timeStamp;
}
