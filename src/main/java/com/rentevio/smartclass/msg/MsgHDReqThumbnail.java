/*
 * Thumbnail request with no fields; its type alone carries the meaning.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

public class MsgHDReqThumbnail  extends Msg {
	public MsgHDReqThumbnail() {
	}
}
