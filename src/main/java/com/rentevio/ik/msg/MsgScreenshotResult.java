/*
 * Carries a screenshot result as a URL string.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

public class MsgScreenshotResult extends Msg
{
    public String url;
}
