/*
 * Rotation event carrying an angle in degrees, zero in a default-built message.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 旋转事件消息
 */
public class MsgRotateEvent extends Msg
{
    public float degree;

    public MsgRotateEvent()
    {
    }

    public MsgRotateEvent(float degree)
    {
        this.degree = degree;
    }
}
