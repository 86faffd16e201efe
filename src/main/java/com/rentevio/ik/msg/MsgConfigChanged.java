/*
 * Reports a change in client configuration as a new screen width and height.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 客户端配置改变消息
 */
public class MsgConfigChanged extends Msg
{
    public int screenWidth;
    public int screenHeight;
}
