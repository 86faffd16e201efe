package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 媒体播放属性
 */
public class MsgMediaPlayInfo extends Msg
{
    /** 是否支持时间跳转 */
    public boolean canSeek;
    /** 是否支持暂停 */
    public boolean canPause;
    /** 播放时长，单位：毫秒 */
    public long duration;
    /** 播放位置，单位：毫秒 */
    public long position;
}
