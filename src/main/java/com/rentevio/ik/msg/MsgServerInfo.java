package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 服务端信息: sent by the big screen right after a client connects, and in answer to discovery
 */
public class MsgServerInfo extends Msg
{
    /** 服务端名称 */
    public String name;
    /** 系统平台 */
    public String platform;
    /** 服务端类型 */
    public String type;
    /** FTP服务地址 */
    public String ftpUrl;
    /** HTTP服务地址 */
    public String httpUrl;
    /** 屏幕宽度 */
    public int screenWidth;
    /** 屏幕高度 */
    public int screenHeight;
    /** 最大学生端数量 */
    public int maxClients;
    /** 支持5.x学生端 */
    public boolean version5x;
    /** 是否可用（false：已被占用） */
    public boolean useable;

    @Override
    public String toString()
    {
        // One field per line for logs. screenWidth and screenHeight show as one value, e.g.
        // 1920x1080. Null strings print as "null".
        return String.format("name = %s\nplatform = %s\ntype = %s\nftpUrl = %s\nhttpUrl = %s\nscreen = %dx%d\nmaxClients = %d\nversion5x = %b\nuseable = %b",
            name, platform, type, ftpUrl, httpUrl, screenWidth, screenHeight, maxClients, version5x, useable);
    }
}
