package com.rentevio.control.msg;

/**
 * 停止公告
 */
public class MsgStopNotice extends Msg2 {
}
