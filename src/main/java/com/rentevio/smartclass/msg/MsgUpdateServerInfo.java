/*
 * Server info update carrying new class and teacher names.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 服务器信息更新
 */
public class MsgUpdateServerInfo extends Msg {
	public String className;
	public String teacherName;
}
