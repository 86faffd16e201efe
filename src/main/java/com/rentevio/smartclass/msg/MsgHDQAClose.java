package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 结束课堂测验
 */
public class MsgHDQAClose extends Msg {
}
