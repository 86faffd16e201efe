/*
 * General control command whose action is disconnect (0), shutdown (1) or reboot (2); the
 * no-argument constructor leaves action at 0, so an unfilled message means disconnect.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 通用消息
 */
public class MsgCommon extends Msg
{
    public static final int ACTION_DISCONNECT = 0; // 断开连接
    public static final int ACTION_SHUTDOWN = 1; // 关机
    public static final int ACTION_REBOOT = 2; // 重启

    public int action;

    public MsgCommon()
    {
    }

    public MsgCommon(int action)
    {
        this.action = action;
    }
}
