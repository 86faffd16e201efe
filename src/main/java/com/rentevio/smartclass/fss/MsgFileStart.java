/*
 * Message with a session id and a file's name, size and save directory.
 */
package com.rentevio.smartclass.fss;

import com.rentevio.net.msg.Msg2;

final class MsgFileStart extends Msg2 {
    long session;
    String dir;          // 文件保存目录
    long fileSize;       // 文件大小
    String fileName;
}
