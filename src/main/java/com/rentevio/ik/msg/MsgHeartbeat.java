package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 心跳消息
 */
public class MsgHeartbeat extends Msg
{
}
