/*
 * Touch event with an action and an x/y pair that is either pixels or a fraction in [0,1], as the
 * absolute flag chooses.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 触摸事件消息
 */
public class MsgMotionEvent extends Msg
{
    public static final int ACTION_DOWN = 0; // 仅限按下有效
    public static final int ACTION_UP = 1; // 抬起
    public static final int ACTION_MOVE = 2; // 移动
    public static final int ACTION_CANCEL = 3; // 取消

    public int action; // 动作类型 (ACTION_DOWN/ACTION_UP/ACTION_MOVE/ACTION_CANCEL)
    public float dx, dy;
    public boolean absolute;

    /**
     * Defaults to a cancel at (0, 0) rather than a down.
     */
    public MsgMotionEvent()
    {
        this(ACTION_CANCEL, 0, 0);
    }

    /**
     * Leaves absolute false, so dx and dy are read as fractions; the screen center would be (0.5,
     * 0.5).
     */
    public MsgMotionEvent(int action, float dx, float dy)
    {
        this.action = action;
        this.dx = dx;
        this.dy = dy;
    }


    /**
     * @param absolute true - dx,dy的单位为像素  false - dx,dy的范围为[0,1]
     */
    public MsgMotionEvent(int action, float dx, float dy, boolean absolute)
    {
        this.action = action;
        this.dx = dx;
        this.dy = dy;
        this.absolute = absolute;
    }
}
