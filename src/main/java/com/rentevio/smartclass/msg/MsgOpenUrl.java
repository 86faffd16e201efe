/*
 * Open-url message carrying a url and its title.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

public class MsgOpenUrl extends Msg {
	public String url;
	public String title;
}
