package com.rentevio.ik.compat;

/**
 * 无线显示状态监听器
 */
public interface OnMiracastStateListener {
    /** 无线显示开始 */
    void onMiracastStarted();

    /** 无线显示结束 */
    void onMiracastStoped();
}
