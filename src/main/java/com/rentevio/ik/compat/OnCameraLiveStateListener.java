/*
 * Callbacks for camera live starting and stopping.
 */
package com.rentevio.ik.compat;

public interface OnCameraLiveStateListener {
    // 摄像头直播事件
    void onCameraLiveStarted();

    void onCameraLiveStoped();
}
