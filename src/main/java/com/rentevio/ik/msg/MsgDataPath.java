package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 数据路径
 */
public class MsgDataPath extends Msg
{
    /** 录屏目录 */
    public String record;
    /** 截图目录 */
    public String snapshot;
}
