/*
 * Sending path for legacy Msg objects that are not Msg2, used by EventHandlerCompat.sendMsg.
 */
package com.rentevio.smartclass.core;

import com.rentevio.net.msg.Msg;

/**
 * 版本兼容
 */
interface IRemoteControlCompat {
    void sendMsgAsyncCompat(final Msg msg);
}
