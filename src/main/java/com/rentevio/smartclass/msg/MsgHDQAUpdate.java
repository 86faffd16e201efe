/*
 * Quiz update message whose only payload is a new image url.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

public class MsgHDQAUpdate extends Msg {
	public String imageUrl;
}
