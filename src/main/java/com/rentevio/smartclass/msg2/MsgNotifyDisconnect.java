package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

/**
 * 设备与服务器断开时，主动通知身份
 */
public class MsgNotifyDisconnect extends Msg2 {
    // 分组ID
    public String groupId;

    // 设备类型
    public String classType;

    // 人员昵称
    public String name;

    // 设备ID
    public String devId;

    // 设备平台
    public String platform;
}
