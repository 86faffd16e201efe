package com.rentevio.control.msg;

/**
 * 心跳命令
 */
public class MsgHeartbeat extends Msg2 {
}
