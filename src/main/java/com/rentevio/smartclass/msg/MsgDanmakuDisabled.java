/*
 * Signal message with no fields; its type alone tells the receiver to stop danmaku posts.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

//停止发表弹幕
public class MsgDanmakuDisabled extends Msg {
    public MsgDanmakuDisabled() {
    }
}
