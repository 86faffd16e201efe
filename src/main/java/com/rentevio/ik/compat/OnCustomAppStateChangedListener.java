/*
 * Callback told whether a custom app is running.
 */
package com.rentevio.ik.compat;

/**
 * 自定义应用状态变更监听器
 */
public interface OnCustomAppStateChangedListener {
    void onCustomAppStateChanged(boolean running);
}
