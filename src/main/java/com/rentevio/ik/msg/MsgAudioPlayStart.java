/*
 * Starts an audio playback stream described by sample rate and channel count; the no-argument
 * constructor leaves both at zero until they are filled in.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 音频播放设置
 */
public class MsgAudioPlayStart extends Msg
{
    public int sampleRate;
    public int channels;

    public MsgAudioPlayStart()
    {
    }

    public MsgAudioPlayStart(int sampleRate, int channels)
    {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }
}
