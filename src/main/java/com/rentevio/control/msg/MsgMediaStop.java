package com.rentevio.control.msg;

/**
 * 停止视频流传送
 */
public class MsgMediaStop extends Msg2 {
}
