/*
 * Peer report of a disconnection, identified by uniqueId and sessionId.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 对端报告已经断开连接
 */
public class MsgHDNotifyDisconnect extends Msg {
	public String uniqueId;// 帐号或者别的什么
	public long sessionId;// 会话id
}
