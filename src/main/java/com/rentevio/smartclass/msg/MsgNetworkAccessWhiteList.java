/*
 * Network whitelist control: action either clears the url list or sets it to the given list.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 网络访问控制，白名单
 */
public class MsgNetworkAccessWhiteList extends Msg {

	public static final int ACTION_CLEAN_URL = 0;// 清空网址
	public static final int ACTION_SET_URL = 1;// 设置网址

	public int action;
	public String[] list;
}
