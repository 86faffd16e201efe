package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 强制停止所有媒体
 */
public class MsgForceStopAllMedia extends Msg
{
}
