/*
 * Request to start a media stream on a numbered channel; the nested video and audio config classes
 * declare no fields.
 */
package com.rentevio.control.msg;

import com.rentevio.net.msg.Msg2;

/**
 * 发起视频流传送请求
 */
public class MsgMediaStart extends Msg2 {
    /**
     * 视频配置
     */
    public VideoConfig video;
    /**
     * 音频配置
     */
    public AudioConfig audio;
    /**
     * 流通道
     */
    public int channel;

    public static class VideoConfig {
    }

    public static class AudioConfig {
    }
}
