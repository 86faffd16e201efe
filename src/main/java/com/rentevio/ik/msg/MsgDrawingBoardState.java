/*
 * Reports the courseware board as closed (0) or opened (1); the no-argument constructor leaves
 * state at 0, so it reads as closed.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 课件状态消息
 */
public class MsgDrawingBoardState extends Msg
{
    public static final int STATE_CLOSED = 0;
    public static final int STATE_OPEND = 1;

    public int state;

    public MsgDrawingBoardState()
    {
    }

    public MsgDrawingBoardState(int state)
    {
        this.state = state;
    }
}
