package com.rentevio.ik.compat;

/**
 * Listener for playback state; onUpdateInfo reports position and length as longs, plus mute and
 * repeat flags.
 */
public interface OnPlayStateListener {
    /**
     * 开始播放
     */
    void onStarted();

    /**
     * 停止播放
     */
    void onStopped();

    /**
     * 播放暂停
     */
    void onPaused();

    /**
     * 播放恢复
     */
    void onResume();

    /**
     * 播放状态更新
     * @param cur    当前播放位置
     * @param max    视频长度
     * @param mute   是否静音
     */
    void onUpdateInfo(long cur, long max, boolean mute, boolean isRepeat);
}
