/*
 * Heartbeat message with no fields; receiving it is the whole signal.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

public class MsgHDHeartbeat extends Msg {
	public MsgHDHeartbeat() {
	}
}
