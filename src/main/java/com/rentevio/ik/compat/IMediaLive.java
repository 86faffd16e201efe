/*
 * Controls two live streams, camera live and Miracast mirroring. Each has start, stop, an
 * activation check and a state listener.
 */
package com.rentevio.ik.compat;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.projection.MediaProjection;

public interface IMediaLive {
    /**
     * Action strings for the opened and closed states of Miracast and camera live.
     */
    String ACTION_MIRACAST_OPENED = "com.rentevio.ik.compat.Action.MiracastOpened";
    String ACTION_MIRACAST_CLOSED = "com.rentevio.ik.compat.Action.MiracastClosed";
    String ACTION_CAMERA_LIVE_OPENED = "com.rentevio.ik.compat.Action.CameraLiveOpened";
    String ACTION_CAMERA_LIVE_CLOSED = "com.rentevio.ik.compat.Action.CameraLiveClosed";

    boolean isCameraLiveActivated();

    Camera startCameraLive(SurfaceTexture surfaceTexture, int screenWidth, int screenHeight);

    void stopCameraLive();

    void setCameraLiveStateListener(OnCameraLiveStateListener listener);

    boolean isMiracastActivated();

    void startMiracast();

    void startMiracast(MediaProjection mediaProjection);

    void stopMiracast();

    void setMiracastStateListener(OnMiracastStateListener listener);
}
