package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 聚光灯消息
 */
public class MsgSpot extends Msg
{
    public static final int ACTION_REQUEST_CLOSE = 0;
    public static final int ACTION_REQUEST_OPEN = 1;
    public static final int ACTION_SWITCH_SHAPE = 3;

    public int action;

    /**
     * action should be one of the ACTION_ constants. The constructor doesn't check it.
     */
    public MsgSpot(int action)
    {
        this.action = action;
    }
}
