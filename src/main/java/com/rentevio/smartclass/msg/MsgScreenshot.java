/*
 * Manual screenshot control: action opens or closes it, alongside a capture-mode flag and a url.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 手动截图
 */
public class MsgScreenshot extends Msg {

	public static final int ACTION_CLOSE = 0;// 关闭
	public static final int ACTION_OPEN = 1;// 启动

	public boolean captureMode;
	public String url;
	public int action;

	public MsgScreenshot() {
	}
}
