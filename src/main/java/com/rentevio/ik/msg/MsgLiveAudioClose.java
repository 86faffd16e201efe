package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 关闭直播(音频)
 */
public class MsgLiveAudioClose extends Msg
{
}
