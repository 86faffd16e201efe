/*
 * Starts screen mirroring, choosing whether to share with all students and a quality from the
 * QUALITY_ constants.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

public class MsgHDMiracastStart extends Msg {

    public static final int QUALITY_480P = 0;
    public static final int QUALITY_720P = 1;
    public static final int QUALITY_1080P = 2;

    public boolean shareToAllStudents;
    public int quality;
}
