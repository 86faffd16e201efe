/*
 * Describes the connecting client by hardware address, platform string, version name and code,
 * admin mode and a unique id.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

/**
 * 客户端版本信息
 */
public class MsgClientInfo extends Msg
{
    public static final String PLATFORM_IOS = "ios";
    public static final String PLATFORM_ANDROID = "android";
    public static final String PLATFORM_PC = "pc";

    /** MAC地址 */
    public String mac;
    /** 系统平台 (android/ios/pc) */
    public String platform;
    /** 客户端版本名称 */
    public String versionName;
    /** 客户端版本号 */
    public int versionCode;
    /** 是管理员模式 */
    public boolean admin;
    /** 唯一标识 */
    public String uniqueId;

    /**
     * Prints only mac, platform, versionName and versionCode, one per line; admin and uniqueId are
     * left out, and a null string prints as null.
     */
    @Override
    public String toString()
    {
        return String.format("mac = %s\nplatform = %s\nversionName = %s\nversionCode = %d",
            mac, platform, versionName, versionCode);
    }
}
