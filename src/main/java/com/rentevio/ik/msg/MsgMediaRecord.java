/*
 * Recording control: stop, start, pause, resume or play back, with enableClientVoice asking to
 * capture the client microphone as well.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 媒体录制消息(音视频录制消息)
 */
public class MsgMediaRecord extends Msg
{
    /**
     * A default-built message has action 0, which is a stop request.
     */
    public static final int ACTION_REQUEST_STOP = 0;
    public static final int ACTION_REQUEST_START = 1;
    public static final int ACTION_REQUEST_PAUSE = 2;
    public static final int ACTION_REQUEST_RESUME = 3;
    public static final int ACTION_REQUEST_PLAY = 4;

    public int action;
    public boolean enableClientVoice; // 开启客户端话筒采集

    public MsgMediaRecord()
    {
    }

    public MsgMediaRecord(int action)
    {
        this.action = action;
    }
}
