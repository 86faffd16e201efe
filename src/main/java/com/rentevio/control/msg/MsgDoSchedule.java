/*
 * Schedule-execution message: id names the schedule, type holds one of the TYPE_ strings below,
 * content carries its payload and duration gives how long it lasts.
 */
package com.rentevio.control.msg;

import com.rentevio.net.msg.Msg2;

/**
 * 执行日程
 */
public class MsgDoSchedule extends Msg2 {
    public static final String TYPE_NOTICE = "notice";
    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_ALBUM = "album";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_SHUTDOWN = "shutdown";
    public static final String TYPE_ROLL_TEXT = "roll-text";
    /**
     * 日程ID
     */
    public String id;
    /**
     * 日程类型
     */
    public String type;
    /**
     * 日程内容
     */
    public String content;
    /**
     * 持续时长
     */
    public long duration;
}
