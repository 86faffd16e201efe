package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 云平台 获得积分
 */
public class MsgCredit extends Msg {
    /**
     * Score awarded on the cloud platform.
     */
    public int score;// 分数
}
