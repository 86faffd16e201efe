package com.rentevio.control.msg;

import com.rentevio.net.msg.Msg2;

/**
 * 心跳命令
 */
public class MsgHeartbeat extends Msg2 {
}
