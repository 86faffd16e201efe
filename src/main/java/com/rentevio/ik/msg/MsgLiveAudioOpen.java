/*
 * Opens a live audio stream given its sample rate and channel count.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 打开直播(音频)
 */
public class MsgLiveAudioOpen extends Msg
{
    public int sampleRate;
    public int channels;
}
