/*
 * Wraps another message for the manager, taking its command and passing its data, offset and
 * length to setBuffer.
 */
package com.rentevio.control.msg;

import com.rentevio.net.msg.Msg2;

/**
 * 转发消息给中控
 */
public class MsgForwardToManager extends Msg2 {

    private String cmd;
    private Msg2 msg;

    public MsgForwardToManager(Msg2 msg) {
        this.cmd = msg.getCmd();
        this.msg = msg;
        setBuffer(msg.data, msg.dataOffset, msg.dataLength);
    }

    public Msg2 getMsg() {
        return msg;
    }
}
