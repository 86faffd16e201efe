/*
 * Requests a pull-live stream. It carries where to send the stream (dest), the video settings, the
 * video source, whether the stop button is disabled, and what the receiver can decode. The decoder
 * level defaults to Standard_1080P's ordinal, which is 1.
 */
package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.DataFlow;
import com.rentevio.net.msg.Msg2;

public class MsgRequestStartPullLive extends Msg2 {
    public static final class VideoConfig extends MsgMediaStart.VideoInfo {

    }

    // 屏幕录制
    public static final int VIDEO_SOURCE_SCREEN = 0;

    // 使用相机录制
    public static final int VIDEO_SOURCE_CAMERA = 1;

    // 使用相机录制，不显示预览
    public static final int VIDEO_SOURCE_CAMERA_NO_PREVIEW = 2;

    /** 与主控端密码匹配用的标签 */
    public String tag;

    /** 投放地址 */
    public DataFlow dest;

    public VideoConfig cfg;

    /** 禁用停止按钮 */
    public boolean disableStopButton;

    /** 视频源，0为屏幕录制，1为相机录制 */
    public int videoSource = VIDEO_SOURCE_SCREEN;

    /** 接收端解码能力，Capability序号 */
    public int destDecoderCapability = Capability.Standard_1080P.ordinal();
}
