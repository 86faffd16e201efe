package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

/**
 * 请求开启无线投屏
 */
public class MsgRequestMiracast extends Msg2 {

    // 屏幕录制
    public static final int VIDEO_SOURCE_SCREEN = 0;

    // 使用相机录制
    public static final int VIDEO_SOURCE_CAMERA = 1;


    // 使用相机录制，不显示预览
    public static final int VIDEO_SOURCE_CAMERA_NO_PREVIEW = 2;
    // 使用视频源，0为屏幕录制，1为相机录制，2为相机录制且不显示预览
    public int videoSource = VIDEO_SOURCE_SCREEN;
}
