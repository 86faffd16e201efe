/*
 * Media playback control: stop (0), pause (2), resume (3) or seek (4), with position carried
 * alongside for a seek.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 请求媒体播放相关的操作
 */
public class MsgMediaPlay extends Msg
{
    /**
     * No action uses value 1 here, so the codes jump from 0 to 2.
     */
    public static final int ACTION_REQUEST_STOP = 0;
    public static final int ACTION_REQUEST_PAUSE = 2;
    public static final int ACTION_REQUEST_RESUME = 3;
    public static final int ACTION_REQUEST_SEEK = 4;

    public int action;
    public long position;

    public MsgMediaPlay()
    {
    }

    public MsgMediaPlay(int action)
    {
        this.action = action;
    }
}
