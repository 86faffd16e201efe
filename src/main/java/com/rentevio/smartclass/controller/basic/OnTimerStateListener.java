/*
 * Callbacks for a timer opening or closing, set through ITimer.
 */
package com.rentevio.smartclass.controller.basic;

public interface OnTimerStateListener {
    void onTimerOpened();
    void onTimerClosed();
}
