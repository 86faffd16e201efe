/*
 * Screen-mirroring message carrying a host and port, a host list and an action code.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

public class MsgHDMiracast extends Msg {
	public String host;
	public int port;
	public String[] hosts;
	public int action;
}
