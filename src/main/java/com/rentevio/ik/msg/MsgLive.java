/*
 * Live video request or reply carrying an action code and the session it applies to.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 视频直播请求或应答
 */
public class MsgLive extends Msg
{
    public int action;
    public long sessionId;

}
