/*
 * Request message with a session id and a file's owner, name, size, quickMd5 and sender path.
 */
package com.rentevio.smartclass.fss;

import com.rentevio.net.msg.Msg2;

final class MsgRequestOpen extends Msg2 {
    long session;
    String ownerId;
    String fileName;
    long fileSize;
    String quickMd5;
    String filePath;     // 发送端文件路径
}
