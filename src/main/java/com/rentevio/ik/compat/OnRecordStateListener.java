package com.rentevio.ik.compat;

/**
 * 录屏状态监听器
 */
public interface OnRecordStateListener {
    /** 录屏开始 */
    void onStarted();

    /** 录屏暂停 */
    void onPaused();

    /** 录屏恢复 */
    void onResume();

    /** 录屏结束 */
    void onCompleted(String msg);

    /** 录屏失败 */
    void onFailed();

    /** 录屏被教师端停止 */
    void onStopped();
}
