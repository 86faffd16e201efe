package com.rentevio.control.msg;

import com.rentevio.net.msg.Msg2;

/**
 * 查询设备状态
 */
public class MsgQueryDeviceInfo extends Msg2 {
}
