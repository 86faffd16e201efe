/*
 * One encoded live video frame whose bytes go to the Msg constructor, with keyFrame and flag
 * marking key frames.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 视频直播数据
 */
public class MsgLiveData extends Msg
{
    /** Live ID */
    public long sessionId;
    public boolean keyFrame;
    public int flag;

    public MsgLiveData()
    {
    }

    public MsgLiveData(byte[] data, boolean keyFrame)
    {
        super(data);
        this.keyFrame = keyFrame;

        // flag mirrors keyFrame as 1 or 0; a non-key frame leaves flag at its default 0.
        if (this.keyFrame)
        {
            this.flag = 1;
        }
    }
}
