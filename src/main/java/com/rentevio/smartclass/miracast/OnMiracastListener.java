/*
 * Callbacks for the start and stop of screen and camera live streams.
 */
package com.rentevio.smartclass.miracast;

public interface OnMiracastListener {
    void onScreenLiveStarted();

    void onScreenLiveStoped();

    void onCameraLiveStarted();

    void onCameraLiveStoped();
}
