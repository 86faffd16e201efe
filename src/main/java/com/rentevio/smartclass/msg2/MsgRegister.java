/*
 * Device registration message carrying identity, group, class type, platform, a secret, a photo, a
 * MAC address and a DeviceInfo snapshot.
 */
package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

/**
 * 注册设备
 */
public class MsgRegister extends Msg2 {
    /** 人员昵称 */
    public String name;

    /** 设备ID */
    public String devId;

    /** 人员ID */
    public String userId;

    /** 分组ID */
    public String groupId;

    /** 设备类型 */
    public String classType;

    /** 设备平台 */
    public String platform;

    /**
     * Named classType values; classType is a plain String, so nothing here rejects other values.
     */
    public static final String CLASS_TYPE_ROOT = "root";
    public static final String CLASS_TYPE_BRANCH = "branch";
    public static final String CLASS_TYPE_LEAF = "leaf";
    public static final String CLASS_TYPE_FRUIT = "fruit";

    /** 设备名称 */
    public String devName;
    public String secret;

    // 头像
    public String photo;
    // 设备网卡物理地址
    public String mac;

    /**
     * Hardware and system details, structured as in DeviceInfo.
     */
    public DeviceInfo deviceInfo;
}
