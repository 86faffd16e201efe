/*
 * File-transfer message whose action field picks cancel, download, info, get-info or open. Its
 * payload is file urls, per-file progress and a receiver list, and the constructors preset action
 * for the common cases.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 文件传输
 */
public class MsgFiles extends Msg {
	/** 取消下载 */
	public static final int ACTION_CANCEL_DOWNLOAD = 0;
	/** 下载 */
	public static final int ACTION_DOWNLOAD = 1;
	/** 下载信息 */
	public static final int ACTION_INFO = 2;
	/** 获取下载信息 */
	public static final int ACTION_GET_INFO = 3;
	/** 打开文件 */
	public static final int ACTION_OPEN = 4;

	public String subDir;
	public int action;
	public String studentId;
	/** 文件路径 */
	public String[] urls;
	/** 文件下载进度 */
	public int[] progress;
	/** 接收者 */
	public String[] receivers;

	/**
	 * ACTION_CANCEL_DOWNLOAD is 0, the same as the int default, so this matches an action that was
	 * never set.
	 */
	public MsgFiles() {
		this.action = ACTION_CANCEL_DOWNLOAD;
	}

	public MsgFiles(int action) {
		this.action = action;
	}

	public MsgFiles(int action, String[] urls) {
		this.action = action;
		this.urls = urls;
	}

	/**
	 * Builds an ACTION_INFO message holding the given urls and progress arrays by reference, as
	 * passed.
	 */
	public MsgFiles(String[] urls, int[] progress) {
		this.action = ACTION_INFO;
		this.urls = urls;
		this.progress = progress;
	}
}
