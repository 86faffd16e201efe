/*
 * Holds a Msg2 and its command inside a MsgBase; only classes in this package can construct it.
 */
package com.rentevio.control.msg;

import com.protocol.msg.base.MsgBase;

/**
 * 用于将协议体封装起来
 */
public class MsgWrapper extends MsgBase {

    private String cmd;
    private Msg2 msg;

    MsgWrapper(Msg2 msg) {
        this.cmd = msg.getCmd();
        this.msg = msg;
    }

    public Msg2 getMsg() {
        return msg;
    }
}
