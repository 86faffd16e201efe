/*
 * Selects how client input is treated, as touchpad (the default string), mouse or touch screen,
 * with inputFlag 1 asking to show the keyboard as well.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 输入模式消息
 */
public class MsgInputMode extends Msg
{
    public static final String INPUT_MODE_DEFAULT = "client_mode"; // 触摸板模式
    public static final String INPUT_MODE_MOUSE = "mouse_mode"; // 鼠标模式
    public static final String INPUT_MODE_TOUCH = "touch_mode"; // 触屏模式

    public static final int INPUT_FLAG_DEFAULT = 0;
    public static final int INPUT_FLAG_SHOW_KEYBOARD = 1;

    public String inputMode;
    public int inputFlag;
}
