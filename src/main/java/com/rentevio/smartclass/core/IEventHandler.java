package com.rentevio.smartclass.core;

import android.content.Context;

import com.rentevio.net.msg.Msg;

interface IEventHandler {

    /**
     * 上课了，老师或服务端已连接
     *
     * @param context       Context
     * @param remoteControl 服务器控制器
     */
    void online(Context context, IRemoteControl remoteControl);

    /**
     * 下课了，老师或服务端已断开连接
     *
     * @param context       Context
     * @param remoteControl 服务器控制器
     */
    void offline(Context context, IRemoteControl remoteControl);

    /**
     * 处理消息
     *
     * @param context       Context
     * @param remoteControl 服务器控制器
     * @param msg           消息
     */
    boolean onHandleMessage(Context context, IRemoteControl remoteControl, Msg msg);
}
