/*
 * Praise message naming the student by uniqueId.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 表扬
 */
public class MsgPraise extends Msg {
    public String uniqueId;
}
