package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 直播音频数据
 */
public class MsgLiveAudioData extends Msg
{
}
