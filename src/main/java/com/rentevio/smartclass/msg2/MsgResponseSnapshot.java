/*
 * Snapshot reply whose tag and index match MsgRequestSnapshot's fields.
 */
package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

public class MsgResponseSnapshot extends Msg2 {
    /** 与主控端密码匹配用的标签 */
    public String tag;
    public int index;
}
