/*
 * Message carrying one flag that says whether AirPlay is currently playing.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * AirPlay状态消息
 */
public class MsgAirplayState extends Msg
{
    public boolean playing;

}
