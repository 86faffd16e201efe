package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 音频播放停止
 */
public class MsgAudioPlayStop extends Msg
{
}
