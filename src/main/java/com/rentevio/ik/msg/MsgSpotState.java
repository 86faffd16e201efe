package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 聚光灯状态消息
 */
public class MsgSpotState extends Msg
{
    public static final int STATE_CLOSED = 0;
    public static final int STATE_OPEND = 1;

    public int state;

    /**
     * Leaves state 0, which is STATE_CLOSED.
     */
    public MsgSpotState()
    {
    }

    public MsgSpotState(int state)
    {
        this.state = state;
    }
}
