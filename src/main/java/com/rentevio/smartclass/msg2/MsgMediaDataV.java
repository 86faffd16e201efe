/*
 * Media data message like MsgMediaDataA, plus a key-frame flag.
 */
package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

public class MsgMediaDataV extends Msg2 {

    // 拉屏会话ID
    public long sessionId;

    public long session;

    public long timeStamp;

    public boolean keyFrame;
}
