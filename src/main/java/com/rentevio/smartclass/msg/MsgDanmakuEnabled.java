/*
 * Signal message with no fields; its type alone tells the receiver to allow danmaku posts.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

//允许发表弹幕
public class MsgDanmakuEnabled extends Msg {
	public MsgDanmakuEnabled() {
	}
}
