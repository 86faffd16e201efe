package com.rentevio.smartclass.media;

/**
 * Notified when a stream opens or closes on a MediaEventHandler; by default it declines the
 * built-in player.
 */
public interface OnMediaStreamListener {
	/**
	 * 流开始
	 */
	void onMediaStreamOpened(MediaEventHandler handler, String source, String name);

	/**
	 * 流释放时回调
	 */
	void onMediaStreamClosed(MediaEventHandler handler, String source);

	/**
	 * 是否使用默认的播放器
	 */
	default boolean onUseDefaultMediaPlayer() {
		return false;
	}
}
