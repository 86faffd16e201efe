/*
 * Electronic pen command whose action is one of the ACTION_* codes, alongside color, size, a point
 * list and a point radius; the receiver decides which of these each action reads.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

import java.util.ArrayList;

/**
 * 电子笔消息
 */
public class MsgBrush extends Msg
{
    public static final int ACTION_REQUEST_CLOSE = 0;
    public static final int ACTION_REQUEST_OPEN = 1;
    public static final int ACTION_CLEAR = 2;
    public static final int ACTION_SET_COLOR = 3;
    public static final int ACTION_CLEAR_REGION = 4;
    public static final int ACTION_SET_SIZE = 5;

    public int action;
    public int color;
    public int size;
    /**
     * Flat list of floats; a MsgBrush built by either constructor leaves it null, so readers must
     * check before iterating.
     */
    public ArrayList<Float> pointList;
    public float pointRadius;

    public MsgBrush()
    {
    }

    public MsgBrush(int action)
    {
        this.action = action;
    }
}
