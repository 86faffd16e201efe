package com.rentevio.smartclass.core;

import com.rentevio.net.msg.Msg;

/**
 * 消息拦截器，用于监听接收和发送消息，并且可以自行决定是否需要拦截该消息
 */
public interface OnInterceptMessageListener {

    /**
     * 收到消息
     *
     * @return 是否拦截该消息：true=拦截
     */
    boolean onInterceptReceivedMessage(Msg msg);

    /**
     * 将要发送该消息
     *
     * @param msg 即将发出的消息
     * @return 要发送的消息
     */
    default Msg onWillSend(Msg msg) {
        // Default passes the message through unchanged; an override may return a different message
        // to send instead.
        return msg;
    }

}
