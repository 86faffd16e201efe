/*
 * Key press with Shift, Ctrl and Alt flags; all three start false and each set/clear pair toggles
 * one, so callers set the needed modifiers before sending.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 对 MsgKeyEvent 的扩展，添加 Shift、Ctrl、Alt 修饰键
 */
public class MsgKeyEventEx extends Msg
{
    /**
     * 虚拟键值 (参见 KeyEvent.KEYCODE_XXX)
     */
    public int keyCode;
    /**
     * Shift
     */
    public boolean shift;
    /**
     * Ctrl
     */
    public boolean ctrl;
    /**
     * Alt
     */
    public boolean alt;

    /**
     * Key code 0, the same value as MsgKeyEvent.KEYCODE_RECENT, with no modifiers.
     */
    public MsgKeyEventEx()
    {
        this(0);
    }

    public MsgKeyEventEx(int keyCode)
    {
        this.keyCode = keyCode;
    }

    public void setShiftFlag()
    {
        this.shift = true;
    }

    public void clearShiftFlag()
    {
        this.shift = false;
    }

    public void setCtrlFlag()
    {
        this.ctrl = true;
    }

    public void clearCtrlFlag()
    {
        this.ctrl = false;
    }

    public void setAltFlag()
    {
        this.alt = true;
    }

    public void clearAltFlag()
    {
        this.alt = false;
    }
}
