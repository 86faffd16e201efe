/*
 * Describes a key as a code plus modifier bits: shift 1, ctrl 2, alt 4.
 */
package com.rentevio.common.widget;

public interface IKey {
    public static final int FLAG_SHIFT = 1;
    public static final int FLAG_CTRL = 1 << 1;
    public static final int FLAG_ALT = 1 << 2;
    public int getKeyCode();
    public boolean hasShiftFlag();
    public boolean hasCtrlFlag();
    public boolean hasAltFlag();
}
