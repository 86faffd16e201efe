package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 客户端声音数据 (ADTS AAC frames for the big screen's recording)
 */
public class MsgVoiceData extends Msg
{
    /** 时间戳（微秒） */
    public long timeUs;

    /**
     * Leaves timeUs 0. No data is passed to Msg here.
     */
    public MsgVoiceData()
    {
    }

    public MsgVoiceData(byte[] data, long timeUs)
    {
        super(data);
        this.timeUs = timeUs;
    }
}
