/*
 * Carries an array of custom applications, each given by a name and a path.
 */
package com.rentevio.ik.msg;

import com.rentevio.net.msg.Msg;

public class MsgCustomApps extends Msg
{
    public static class AppInfo
    {
        public String name;
        public String path;
    }

    public AppInfo[] apps;
}
