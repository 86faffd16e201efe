package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 接收生平台，更新学生信息
 */
public class MsgUpdateStudentInfo extends Msg {
    /**
     * id is the student number, and online reports whether the student is connected.
     */
    public String id;// 学号
    public String name;// 姓名
    public String photo;// 头像（学生像册）
    public boolean online; // 是否在线
}
