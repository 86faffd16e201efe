/*
 * Student details: number, name, class id and avatar.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 学生相关信息
 */
public class MsgHDStudentInfo extends Msg {
	public String number;
	public String name;
	public String classId;
	public String avatar;
}
