package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 给客户端发送正确答案
 */
public class MsgHDQAStop extends Msg {
}
