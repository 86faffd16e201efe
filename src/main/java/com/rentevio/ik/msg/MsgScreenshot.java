/*
 * Screen capture message used in both directions: a full or region request with ACTION_DEFAULT, a
 * thumbnail request of a given width with ACTION_REQUEST, or a JPEG result with ACTION_RESULT
 * whose bytes go to setData.
 */
package com.rentevio.ik.msg;

import android.graphics.Rect;

import com.rentevio.net.msg.Msg;

/**
 * 截屏消息
 */
public class MsgScreenshot extends Msg
{
    public static final int ACTION_DEFAULT = 0;
    public static final int ACTION_REQUEST = 1;
    public static final int ACTION_RESULT = 2;

    /** 动作类型 */
    public int action;
    /** 缩略图宽度 */
    public int thumbnailWidth;
    /** 裁切区域坐标 */
    public int cropX, cropY;
    /** 裁切区域宽高 */
    public int cropWidth, cropHeight;

    /**
     * 截屏请求
     */
    public MsgScreenshot()
    {
        // All crop fields and thumbnailWidth stay at 0 here.
        this.action = ACTION_DEFAULT;
    }

    /**
     * 窗口截图请求
     */
    public MsgScreenshot(Rect region)
    {
        // Converts the Rect to origin plus size; region must not be null. For example, left 10,
        // top 20, right 110, bottom 70 gives crop (10, 20) with width 100 and height 50.
        this.action = ACTION_DEFAULT;
        this.cropX = region.left;
        this.cropY = region.top;
        this.cropWidth = region.width();
        this.cropHeight = region.height();
    }

    /**
     * 截屏请求
     */
    public MsgScreenshot(int thumbnailWidth)
    {
        // Leaves the crop fields at 0, so only the thumbnail width is sent.
        this.action = ACTION_REQUEST;
        this.thumbnailWidth = thumbnailWidth;
    }

    /**
     * 截屏数据
     */
    public MsgScreenshot(byte[] jpeg)
    {
        // The JPEG bytes go to the inherited setData rather than to a field of this class.
        this.action = ACTION_RESULT;
        this.setData(jpeg);
    }
}
