/*
 * Audio playback message whose only content is the byte payload passed to the inherited setData.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 音频播放数据
 */
public class MsgAudioPlayData extends Msg
{
    public MsgAudioPlayData()
    {
    }

    public MsgAudioPlayData(byte[] data)
    {
        setData(data);
    }
}
