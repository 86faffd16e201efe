package com.rentevio.ik.compat;

/**
 * Receives the volume as a percentage, 0 to 100.
 */
public interface OnVolumeChangedListener {
    /**
     * 音量变化了
     *
     * @param percent 范围为 0 ~ 100
     */
    void onVolumeChanged(int percent);
}
