/*
 * Peer report of a successful connection, identified by uniqueId and sessionId.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 对端报告链接成功
 */
public class MsgHDNotifyConnect extends Msg {
	public String uniqueId;// 帐号或者别的什么
	public long sessionId;// 会话id
}
