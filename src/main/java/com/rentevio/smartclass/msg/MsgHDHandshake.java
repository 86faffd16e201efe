/*
 * Handshake message whose only payload is a tag string.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

public class MsgHDHandshake extends Msg {
	public String tag;// 随机验证的
}
