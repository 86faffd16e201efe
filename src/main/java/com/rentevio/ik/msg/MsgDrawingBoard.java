/*
 * Courseware command with one action: request close (0), request open (1) or take a screenshot
 * (2); a default-built message has action 0, a close request.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 课件操作消息
 */
public class MsgDrawingBoard extends Msg
{
    public static final int ACTION_REQUEST_CLOSE = 0;
    public static final int ACTION_REQUEST_OPEN = 1;
    public static final int ACTION_SCREENSHOT = 2;

    public int action;

    public MsgDrawingBoard()
    {
    }

    public MsgDrawingBoard(int action)
    {
        this.action = action;
    }
}
