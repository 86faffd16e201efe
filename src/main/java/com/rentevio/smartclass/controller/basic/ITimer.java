/*
 * Contract for a timer that can be queried, opened and closed, and that reports to one state
 * listener.
 */
package com.rentevio.smartclass.controller.basic;

public interface ITimer {
    /**
     * 计时器是否已开启
     */
    boolean isTimerOpened();
    /**
     * 开启计时器
     */
    void openTimer();
    /**
     * 关闭计时器
     */
    void closeTimer();

    void setTimerStateListener(OnTimerStateListener listener);
}
