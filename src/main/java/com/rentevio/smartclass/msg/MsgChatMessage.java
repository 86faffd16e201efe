/*
 * Chat message payload with sender room and member, recipient, text, a timestamp, and an optional
 * image or file with its size.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

public class MsgChatMessage extends Msg {

    public String id;
    public String fromRoom;
    public String fromMember;
    public String toMember;
    public String text;
    public long timestamp;
    public String image;
    public String file;
    public long fileSize;
}
