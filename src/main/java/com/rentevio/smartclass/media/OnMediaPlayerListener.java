package com.rentevio.smartclass.media;

import java.util.List;

/**
 * Receives a video stream's format with its config buffers, and its encoded frames.
 */
public interface OnMediaPlayerListener{
	void onVideoConfig(String mime, int width, int height, int frameRate, List<byte[]> configList);

	void onVideoFrame(byte[] buffer);
}
