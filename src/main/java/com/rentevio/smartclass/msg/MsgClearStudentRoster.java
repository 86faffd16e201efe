package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 清空名单
 * 通知 学生更新信息
 */
public class MsgClearStudentRoster extends Msg {
}
