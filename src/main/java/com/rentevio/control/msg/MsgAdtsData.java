/*
 * Message carrying AAC audio data, tagged by a string id.
 */
package com.rentevio.control.msg;

import com.rentevio.net.msg.Msg2;

/**
 * AAC音频数据包
 */
public class MsgAdtsData extends Msg2 {
    public String id;
}
