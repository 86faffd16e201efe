package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 资源包
 */
public class MsgResourcePackage extends Msg
{
    /** 文件列表 */
    public String[] files;
}
