/*
 * Generic control message whose action field picks relogin, disconnect, shutdown or reboot from
 * the ACTION_ constants.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 通用的处理，断开链接、重新登录
 */
public class MsgCommon extends Msg {
	public static final int ACTION_RELOGIN = -1;// 重新登录
	public static final int ACTION_DISCONNECT = 0;// 主动断开连接
	public static final int ACTION_SHUTDOWN = 1;// 关机
	public static final int ACTION_REBOOT = 2;// 重启

	public int action;

	/**
	 * The no-argument constructor leaves action at 0, which equals ACTION_DISCONNECT.
	 */
	public MsgCommon() {
	}

	public MsgCommon(int action) {
		this.action = action;
	}
}
