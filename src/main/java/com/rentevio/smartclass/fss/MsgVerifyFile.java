/*
 * Message with a session id and a file's quickMd5, name and size.
 */
package com.rentevio.smartclass.fss;

import com.rentevio.net.msg.Msg2;

final class MsgVerifyFile extends Msg2 {
    long session;
    String quickMd5;
    String fileName;
    long fileSize;
}
