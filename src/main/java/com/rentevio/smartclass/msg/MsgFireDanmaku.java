/*
 * Danmaku message sent to the peer, with a type code, text and a color string.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

//发送对端弹幕
public class MsgFireDanmaku extends Msg {

	public int type;
	/**
	 * 弹幕文字
	 */
	public String text;
	/**
	 * 弹幕颜色
	 */
	public String color;

}
