/*
 * Callbacks a handler receives when the connection comes online, goes offline, or delivers a
 * message.
 */
package com.rentevio.ik.compat;

import android.content.Context;

import com.rentevio.net.msg.Msg;

interface IEventHandler {
    void online(Context context, IConnection connection);
    void offline(Context context, IConnection connection);
    boolean onHandleMessage(Context context, IConnection connection, Msg msg);
}
