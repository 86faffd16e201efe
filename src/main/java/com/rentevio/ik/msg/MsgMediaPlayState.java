/*
 * Reports playback as stopped (0), started (1), paused (2) or resumed (3); a default-built message
 * has state 0 and reads as stopped.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 媒体播放状态
 */
public class MsgMediaPlayState extends Msg
{
    public static final int STATE_STOPPED = 0;
    public static final int STATE_STARTED = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_RESUME = 3;

    public int state;

    public MsgMediaPlayState()
    {
    }

    public MsgMediaPlayState(int state)
    {
        this.state = state;
    }
}
