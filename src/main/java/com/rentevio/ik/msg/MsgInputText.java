/*
 * Sends a string of text to be entered; the only constructor requires the text.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 输入文本
 */
public class MsgInputText extends Msg
{
    public String text;

    public MsgInputText(String text)
    {
        this.text = text;
    }
}
