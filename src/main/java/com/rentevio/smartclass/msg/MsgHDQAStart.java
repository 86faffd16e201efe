/*
 * Starts a classroom quiz, giving its id, type, choice limits, question count and image.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 课堂测验
 */
public class MsgHDQAStart extends Msg {
	public long id;
	public int type;
	public int maxChoice;// 最大选择
	public int choiceCount;// 选择数量(A/B/C/D)
	public int questionCount;// 题目数量
	public String imageUrl;
}
