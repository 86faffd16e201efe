/*
 * Answer-device message whose action covers start request, start result, content setting, stop,
 * answers and close. It carries err, content and imageUrl as payload.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 智答器
 */
public class MsgQA extends Msg {

	public static final int REQ_START = 0;// 请求命令：启动智答器
	public static final int RSP_START = 1;// 返回启动结果
	public static final int SET_CONTENT = 2;// 设置内容：ABCDEF或空
	public static final int STOP_ANSWER = 3;// 停止答题
	public static final int RSP_ANSWERS = 4;// 答题回应
	public static final int REQ_CLOSE = 5;// 退出智答器

	public int action;
	public String err;
	public String content;
	public String imageUrl;
}
