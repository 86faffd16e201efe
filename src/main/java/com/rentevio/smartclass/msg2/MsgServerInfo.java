/*
 * Server identity message with device ID, name, platform, HTTP URL and screen size; toString
 * prints each field on its own line under a heading.
 */
package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

import java.util.Locale;

/**
 * 服务端身份信息
 */
public class MsgServerInfo extends Msg2 {
    public String devId;
    public String name;
    public String platform;
    public String httpUrl;
    public int screenWidth;
    public int screenHeight;


    @Override
    public String toString() {
        // Locale.US keeps the %d values in ASCII digits whatever the device locale is, so a
        // screenWidth of 1920 prints as 1920.
        return String.format(
                Locale.US,
                "服务器信息\ndevId=%s\nname=%s\nplatform=%s\nhttpUrl=%s\nscreenWidth=%d\nscreenHeight=%d\n",
                this.devId,
                this.name,
                this.platform,
                this.httpUrl,
                this.screenWidth,
                this.screenHeight
        );
    }
}
