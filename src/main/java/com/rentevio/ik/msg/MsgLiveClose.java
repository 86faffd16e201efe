/*
 * Closes the live video session named by sessionId.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 关闭直播
 */
public class MsgLiveClose extends Msg
{
    public long sessionId;
}
