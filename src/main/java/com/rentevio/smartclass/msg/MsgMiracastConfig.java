/*
 * Mirroring stream setup: bitrate, frame rate, frame size, codec and pixel-format codes from the
 * constants below, and a name for platform use.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

public class MsgMiracastConfig extends Msg {
	public static final int AV_PIX_FMT_BGR = 0;
	public static final int AV_PIX_FMT_RGB = 1;

	public static final int AV_CODEC_ID_H264 = 0;
	public static final int AV_CODEC_ID_VP8 = 1;

	public String name;// 平台自己使用的
	public int bitrate;
	public int codecId;// 编解码器id: 0 h264  1 vp8
	public int frameRate;
	public int width;
	public int height;
	public int pixelFormat;// 像素格式:0 bgr  1 rgb
}
