/*
 * Announces the start of a pull session by naming the session, device, person and tag, and
 * describes the stream through the nested VideoInfo and AudioInfo. VideoInfo's codec defaults to
 * h264. AudioInfo has no default codec, so its codec stays null unless a sender sets it to one of
 * the two AAC constants.
 */
package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

public class MsgMediaStart extends Msg2 {

    public static class VideoInfo {
        public static final String CODEC_H264 = "h264";
        public static final String CODEC_H265 = "h265";

        // 视频编码器，h264或h265
        public String codec = CODEC_H264;

        // 视频宽度
        public int width;

        // 视频高度
        public int height;

        // 视频比特率
        public int bitRate;

        // 视频帧率
        public int frameRate;
    }

    public static class AudioInfo {
        public static final String CODEC_ADTS = "aac_adts";
        public static final String CODEC_LATM = "aac_latm";

        // 音频编码器
        public String codec;

        // 音频采样率
        public int sampleRate;

        // 音频声道
        public int channels;
    }

    // 拉屏会话ID
    public long sessionId;

    // 拉屏会话跟踪号
    public long session;

    // 设备ID
    public String dev;

    // 人员昵称
    public String name;

    // 与主控端密码匹配用的标签
    public String tag;

    // 视频信息
    public VideoInfo video;

    // 音频信息
    public AudioInfo audio;
}
