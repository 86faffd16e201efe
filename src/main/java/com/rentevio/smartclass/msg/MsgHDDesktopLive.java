/*
 * Desktop live-broadcast message with a host, port, host list and action code.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 桌面直播
 */
public class MsgHDDesktopLive extends Msg {
	public String host;
	public int port;
	public String[] hosts;
	public int action;
}
