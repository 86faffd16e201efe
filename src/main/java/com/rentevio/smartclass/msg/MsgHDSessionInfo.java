/*
 * Session details sent by the peer: session id, teacher and class, ftp and http urls, and a
 * userData string.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

/**
 * 对端告知会话ID
 */
public class MsgHDSessionInfo extends Msg {
    public long sessionId;
    public String teacherId;
    public String teacherName;
    public String classId;
    public String className;//教室班级名称
    public String ftpUrl;
    public String httpUrl;
    public String userData;

    /**
     * Prints one name = value pair per line; sessionId is formatted through %s, and userData is
     * not included.
     */
    @Override
    public String toString() {
        return String.format("sessionId = %s\nteacherId = %s\nteacherName = %s\n" +
                "classId = %s\nclassName = %s\nftpUrl = %s\nhttpUrl = %s", sessionId, teacherId, teacherName
                , classId, className, ftpUrl, httpUrl);
    }
}
