/*
 * Electronic desktop command to turn it off (0) or on (1); the only constructor takes the action.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 电子桌布消息
 */
public class MsgScreen extends Msg
{
    public static final int ACTION_REQUEST_TURN_OFF = 0;
    public static final int ACTION_REQUEST_TURN_ON = 1;

    public int action;

    public MsgScreen(int action)
    {
        this.action = action;
    }
}
