/*
 * Device demonstration message carrying a host and port, a host list and an action code.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 设备通用数据处理（教师演示、学生答题）
 */
public class MsgHDDemon extends Msg {
    public String host;
    public int port;
    public String[] hosts;
    public int action;
}
