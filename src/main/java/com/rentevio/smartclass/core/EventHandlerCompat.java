/*
 * Adds sendMsg for the older Msg type: Msg2 instances go through sendMsg2, and other messages are
 * sent with sendMsgAsyncCompat while the remote control is online.
 */
package com.rentevio.smartclass.core;

import com.rentevio.net.msg.Msg;
import com.rentevio.net.msg.Msg2;

/**
 * 兼容Msg类型的消息
 */
public abstract class EventHandlerCompat extends EventHandler {

    protected final boolean sendMsg(final Msg msg) {
        if (msg instanceof Msg2) {
            return sendMsg2((Msg2) msg);
        } else {
            IRemoteControl rc = getRemoteControl();
            if (rc != null && rc.isOnline()) {
                ((IRemoteControlCompat) rc).sendMsgAsyncCompat(msg);
                return true;
            }
        }
        return false;
    }
}
