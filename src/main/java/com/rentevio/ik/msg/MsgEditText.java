/*
 * Mirrors a text field's state: whether it has focus, and its current content.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * EditText状态消息
 */
public class MsgEditText extends Msg
{
    public boolean focused;
    public String content;
}
