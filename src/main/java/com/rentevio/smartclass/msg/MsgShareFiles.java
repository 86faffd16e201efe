package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 分享文件
 */
public class MsgShareFiles extends Msg {
	/** 文件路径 */
	public String[] urls;
}
