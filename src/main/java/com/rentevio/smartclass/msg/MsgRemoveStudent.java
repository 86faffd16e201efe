/*
 * Platform message that removes one student, identified by id.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 接收生平台，移除学生
 */
public class MsgRemoveStudent extends Msg {
    public String id;// 学号
}
