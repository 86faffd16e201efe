/*
 * Reports the electronic desktop as off (0) or on (1); a default-built message reads as off.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 电子桌布状态消息
 */
public class MsgScreenState extends Msg
{
    public static final int STATE_TURN_OFF = 0;
    public static final int STATE_TURN_ON = 1;

    public int state;

    public MsgScreenState()
    {
    }

    public MsgScreenState(int state)
    {
        this.state = state;
    }
}
