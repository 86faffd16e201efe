package com.rentevio.control.msg;

import com.rentevio.net.msg.Msg2;

/**
 * 开始Miracast
 */
public class MsgStartMiracast extends Msg2 {
}
