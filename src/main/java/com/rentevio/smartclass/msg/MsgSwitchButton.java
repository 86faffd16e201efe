package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/*
 * 启用/关闭任务
 */
public class MsgSwitchButton extends Msg {

    /**
     * The task ids are not contiguous; 6 to 8, 10 and 14 have no constant here.
     */
    public static final int TASK_MARKER = 0;// 智慧笔 划线笔
    public static final int TASK_TEST = 1;// 测一测 自由抢答
    public static final int TASK_RACE = 2;// 抢答器
    public static final int TASK_STATIC_SCREEN = 3;// 静屏
    public static final int TASK_REVIEW = 4;// 点评
    public static final int TASK_DESKTOP_LIVE = 5;// 桌面直播 屏幕广播
    public static final int TASK_LOCK_ALL = 9;// 锁屏
    public static final int TASK_RANDOM = 11;// 随机点名  抽签点名
    public static final int TASK_SHUTDOWN = 12;// 关机
    public static final int TASK_TIMER = 13;// 课堂计时器 定时提醒
    public static final int TASK_REVIEW2 = 15;// 点评功能

    /**
     * Closing a task sends no reply.
     */
    public static final int ACTION_REQ_CLOSE = 0;// 停止任务(不回复)
    public static final int ACTION_REQ_OPEN = 1;// 启动任务
    /**
     * Sent back to the student end when a task fails to start, with err holding the reason.
     */
    public static final int ACTION_RSP_ERROR = 2;// 启动任务失败(回复学生端)

    public int taskId;
    public int action;

    public String err;// 错误提示


    public MsgSwitchButton() {
    }

    /**
     * Note that the argument order is action first, then taskId.
     */
    public MsgSwitchButton(int action, int taskId) {
        this.action = action;
        this.taskId = taskId;
    }
}
