package com.rentevio.control.msg;

import com.rentevio.net.msg.Msg2;

/**
 * 停止公告
 */
public class MsgStopNotice extends Msg2 {
}
