/*
 * Settings change message carrying a new platform url.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 修改设置
 */
public class MsgSettings extends Msg {
	public String platformUrl;// 平台地址
}
