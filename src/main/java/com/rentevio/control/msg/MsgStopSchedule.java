/*
 * Stop-schedule message whose only field, id, names the schedule to stop.
 */
package com.rentevio.control.msg;

import com.rentevio.net.msg.Msg2;

/**
 * 停止播放日程
 */
public class MsgStopSchedule extends Msg2 {
    public String id;
}
