/*
 * Closed-player notice for a session, carrying an error text.
 */
package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

public class MsgMediaPlayerClosed extends Msg2 {
    public long sessionId;

    public long session;

    public String errorMsg;
}
