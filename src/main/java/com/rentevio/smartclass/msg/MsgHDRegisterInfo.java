/*
 * Registration message carrying an account, a secret and a user type, where 0 is student and 1 is
 * teacher.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

public class MsgHDRegisterInfo extends Msg {
	public static int USER_TYPE_STUDENT = 0;
	public static int USER_TYPE_TEACHER = 1;

	public String uniqueId;// 账号
	public String secret;// 密码
	public int userType;
}
