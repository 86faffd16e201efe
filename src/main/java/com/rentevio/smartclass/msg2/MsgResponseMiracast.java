/*
 * Reply to a wireless-projection request. errorCode is -1 for unavailable, 0 for allowed and 1 for
 * wait. useCapability is a Capability ordinal and defaults to -1, which matches no Capability.
 */
package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

public class MsgResponseMiracast extends Msg2 {
    @Deprecated
    public boolean ok = true;
    public int errorCode;

    // 不可用
    public static final int ERROR_NOT_AVAILABLE = -1;

    // 允许
    public static final int ERROR_AVAILABLE = 0;

    // 等待
    public static final int ERROR_WAIT = 1;

    public String errorMessage;

    /**
     * 使用的编解码器能力，Capability序号
     */
    public int useCapability = -1;

    /**
     * 编解码器使用标准分辨率
     */
    public boolean useStandardResolution = false;
}
