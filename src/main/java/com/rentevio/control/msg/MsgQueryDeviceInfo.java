package com.rentevio.control.msg;

/**
 * 查询设备状态
 */
public class MsgQueryDeviceInfo extends Msg2 {
}
