/*
 * Reports the electronic pen as STATE_CLOSED (0) or STATE_OPEND (1); a default-built message has
 * state 0 and so reads as closed.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 电子笔状态消息
 */
public class MsgBrushState extends Msg
{
    public static final int STATE_CLOSED = 0;
    public static final int STATE_OPEND = 1;

    public int state;

    public MsgBrushState()
    {
    }

    public MsgBrushState(int state)
    {
        this.state = state;
    }
}
