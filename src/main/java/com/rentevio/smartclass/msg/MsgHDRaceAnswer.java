/*
 * Answer-race message whose action selects open, start, reply, student notify, close or score
 * notify. It carries the race id, counter and total, and the responding student's id, name and
 * icon.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

public class MsgHDRaceAnswer extends Msg {
    public static final int ACTION_OPEN = 0;
    public static final int ACTION_START = 1;
    public static final int ACTION_REPLY = 2;
    public static final int ACTION_NOTIFY = 3;// 学生抢答
    public static final int ACTION_CLOSE = 4;
    public static final int ACTION_NOTIFY_SCORE = 5;

    public long id;
    public int action;
    public int counter;
    public int total;
    public String icon;
    public String uniqueId;
    public String name;
}
