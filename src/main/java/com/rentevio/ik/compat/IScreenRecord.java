/*
 * Screen recording control with start, pause, stop, playback, camera toggle, position and a state
 * listener.
 */
package com.rentevio.ik.compat;

public interface IScreenRecord {
    boolean isRecording();
    boolean isPaused();
    long getCurrentPosition();
    void start(boolean toggleCameraOnStart);
    void stop();
    void pause();
    void playback();
    void toggleCamera();
    void setStateListener(OnRecordStateListener listener);
}
