package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 音量: the big screen's volume, reported by the server and set by the client
 */
public class MsgVolume extends Msg
{
    /**
     * A single field carries both the reported and the requested volume. Its range isn't checked
     * here.
     */
    public int volume;
}
