package com.rentevio.control.msg;

import com.rentevio.net.msg.Msg2;

/**
 * 停止视频流传送
 */
public class MsgMediaStop extends Msg2 {
}
