/*
 * Mouse action with coordinates that are either fractions from 0.0 to 1.0 or absolute values, per
 * the absolute flag, which no constructor sets.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

public class MsgMouseEvent extends Msg
{
    public static final int ACTION_CLICK = 1;
    public static final int ACTION_DOUBLE_CLICK = 2;
    public static final int ACTION_RIGHT_CLICK = 3;
    public static final int ACTION_MOVE = 4;
    public static final int ACTION_SCROLL = 5;

    public int action; // 动作类型 (ACTION_CLICK / ACTION_DOUBLE_CLICK / ACTION_RIGHT_CLICK / ACTION_MOVE / ACTION_SCROLL)
    public float dx, dy; // 按比例计算(0.0~1.0) or 绝对
    public boolean absolute;

    /**
     * Default is a click at (0, 0); actions start at 1, so an action of 0 names none of them.
     */
    public MsgMouseEvent()
    {
        this(ACTION_CLICK, 0, 0);
    }

    /**
     * Coordinates are set to 0, 0, and absolute stays false.
     */
    public MsgMouseEvent(int action)
    {
        this(action, 0, 0);
    }

    public MsgMouseEvent(int action, float dx, float dy)
    {
        this.action = action;
        this.dx = dx;
        this.dy = dy;
    }
}
