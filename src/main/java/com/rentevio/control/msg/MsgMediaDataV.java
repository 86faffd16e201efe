package com.rentevio.control.msg;

import com.rentevio.net.msg.Msg2;

/**
 * 视频数据
 */
public class MsgMediaDataV extends Msg2 {
    /**
     * 是否关键帧
     */
    public boolean keyFrame;
    /**
     * 时间戳
     */
    public long timeStamp;
}
