package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 打开PC摄像头
 */
public class MsgPCCamera extends Msg
{
}
