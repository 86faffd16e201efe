/*
 * Reports the magnifier as closed (0) or opened (1); a default-built message has state 0, meaning
 * closed.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 电子放大镜状态消息
 */
public class MsgGlassState extends Msg
{
    public static final int STATE_CLOSED = 0;
    public static final int STATE_OPEND = 1;

    public int state;

    public MsgGlassState()
    {
    }

    public MsgGlassState(int state)
    {
        this.state = state;
    }
}
