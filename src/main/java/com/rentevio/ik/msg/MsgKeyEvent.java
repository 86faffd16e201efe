/*
 * Single key press sent as an integer code; most constants use the common Android key values,
 * while the last four are codes aimed at the electronic pen toolbar and window closing.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

public class MsgKeyEvent extends Msg
{
    /**
     * Zero is not one of the standard Android codes used below; the no-argument constructor sends
     * it, so a default message asks for the recent-apps key.
     */
    public static final int KEYCODE_RECENT = 0;
    public static final int KEYCODE_HOME = 3;
    public static final int KEYCODE_BACK = 4;
    public static final int KEYCODE_VOLUME_UP = 24;
    public static final int KEYCODE_VOLUME_DOWN = 25;
    public static final int KEYCODE_ENTER = 66;
    public static final int KEYCODE_DPAD_UP = 19; // 上
    public static final int KEYCODE_DPAD_DOWN = 20; // 下
    public static final int KEYCODE_DPAD_LEFT = 21; // 左
    public static final int KEYCODE_DPAD_RIGHT = 22; // 右
    public static final int KEYCODE_PAGE_UP = 92; // page up
    public static final int KEYCODE_PAGE_DOWN = 93; // page down
    // 直接映射到Windows的键值上
    public static final int KEYCODE_F5 = 135; // 透明化（电子笔工具栏）
    public static final int KEYCODE_ZOOM_UP = 254; // 放大（电子笔工具栏）
    public static final int KEYCODE_ZOOM_DOWN = 255; // 缩小（电子笔工具栏）
    public static final int KEYCODE_ALT_F4 = 253;

    /**
     * Any int is stored as given, so codes beyond the constants here pass through unchanged.
     */
    public int keyCode; // 虚拟键值 (参见 KeyEvent.KEYCODE_XXX)

    public MsgKeyEvent()
    {
        this(KEYCODE_RECENT);
    }

    public MsgKeyEvent(int keyCode)
    {
        this.keyCode = keyCode;
    }
}
