/*
 * Snapshot request; MsgResponseSnapshot carries the same tag and index fields.
 */
package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

/**
 * 请求设备截屏，回复MsgResponseSnapshot
 */
public class MsgRequestSnapshot extends Msg2 {
    /** 与主控端密码匹配用的标签 */
    public String tag;
    public int index;
}
