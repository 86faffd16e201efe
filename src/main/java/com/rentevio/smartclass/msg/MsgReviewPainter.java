/*
 * Review drawing exchange: action marks a request or a response, and drawings holds the path of
 * the submitted file.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 点评画板功能，主要是跟那种可以点评。加的动画有关
 */
public class MsgReviewPainter extends Msg {
	public static final int ACTION_RESPONSE = 1;
	public static final int ACTION_REQUEST = 2;


	public int action;
	// 学生提交文件的完整路径
	public String drawings;// windowsPath
}
