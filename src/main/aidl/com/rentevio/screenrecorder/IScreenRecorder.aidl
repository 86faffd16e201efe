// ScreenRecorderService's interface (bind with its ACTION).
package com.rentevio.screenrecorder;

import android.graphics.Rect;

interface IScreenRecorder {
    void setIgnoreCrop(boolean ignore);
    void setCropRect(in Rect rect);
    void setSavePath(String path);
    void keepStaticFrame();
    void clearStaticFrame();
    void startRecord();
    void pause();
    void resume();
    void stopRecord();
    boolean isRecording();
    boolean isPaused();
    long getCurrentPosition();
    String getLatestRecording();
}
