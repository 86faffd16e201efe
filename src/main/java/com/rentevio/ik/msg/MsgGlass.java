/*
 * Electronic magnifier command to request close (0) or open (1); the only constructor takes the
 * action, so it must always be given.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 电子放大镜消息
 */
public class MsgGlass extends Msg
{
    public static final int ACTION_REQUEST_CLOSE = 0;
    public static final int ACTION_REQUEST_OPEN = 1;

    public int action;

    public MsgGlass(int action)
    {
        this.action = action;
    }
}
