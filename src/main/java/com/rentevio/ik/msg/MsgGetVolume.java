package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 获取音量
 */
public class MsgGetVolume extends Msg
{
}
