package com.rentevio.control.msg;

import com.rentevio.net.msg.Msg2;

/**
 * 设备信息
 */
public class MsgDeviceInfo extends Msg2 {
    /**
     * 设备IP
     */
    public  String ip;
    /**
     * 运行时间
     */
    public  int runtime;
    /**
     * 系统信息
     */
    public  String system;
    /**
     * CPU信息
     */
    public  String cpu;
    /**
     * 内存信息
     */
    public  String memory;
}
