/*
 * Slide show control and notices: full screen, go to a slide, thumbnails, quit, or slide changed,
 * with slide index, slide count and image URLs.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * PPT操作
 */
public class MsgPPT extends Msg
{
    public static final int ACTION_FULLSCREEN = 0;
    public static final int ACTION_GOTO_SLIDE = 1;
    public static final int ACTION_THUMBNAIL = 2;
    public static final int ACTION_NOTIFY_QUIT = 3;
    public static final int ACTION_NOTIFY_SLIDE_CHANGED = 4;

    public int action; // 操作类型
    /**
     * Starts at -1 rather than 0, so an unset index can be told apart from the first slide.
     */
    public int slideIndex = -1; // 跳页指令幻灯片索引
    public int slideCount; // 总页面数
    public String[] urls; // 图片列表
}
