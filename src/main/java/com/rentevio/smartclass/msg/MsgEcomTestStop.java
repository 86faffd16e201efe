package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 电子商务考试结束
 */
public class MsgEcomTestStop extends Msg {
}
