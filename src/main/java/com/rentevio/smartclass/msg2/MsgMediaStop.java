/*
 * Stop request for a pull session, identified by session ID and session number.
 */
package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

public class MsgMediaStop extends Msg2 {

    // 拉屏会话ID
    public long sessionId;

    public long session;
}
