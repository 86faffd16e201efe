/*
 * Thumbnail message that declares no fields of its own.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 缩略图
 */
public class MsgHDThumbnail extends Msg {
	public MsgHDThumbnail() {
	}
}
