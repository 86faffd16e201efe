package com.rentevio.control.msg;

/**
 * 开始Miracast
 */
public class MsgStartMiracast extends Msg2 {
}
