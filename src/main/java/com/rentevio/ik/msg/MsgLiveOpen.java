/*
 * Opens a live video session, giving frame size, frame rate, bitrate, codec (H.264 is 0, VP8 is 1)
 * and pixel order (BGR is 0, RGB is 1).
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

public class MsgLiveOpen extends Msg
{
    public static final int AV_CODEC_ID_H264 = 0;
    public static final int AV_CODEC_ID_VP8 = 1;

    public static final int AV_PIX_FMT_BGR = 0;
    public static final int AV_PIX_FMT_RGB = 1;

    public long sessionId;
    public int width, height;
    public int frameRate;
    public int bitrate;
    public int codecId;
    public int pixelFormat;
}
