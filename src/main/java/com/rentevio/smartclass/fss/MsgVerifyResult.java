/*
 * Message with a session id, a file's name, quickMd5, size and path, plus an error flag, code and
 * text.
 */
package com.rentevio.smartclass.fss;

import com.rentevio.net.msg.Msg2;

final class MsgVerifyResult extends Msg2 {
    long session;
    String fileName;
    String quickMd5;
    long fileSize;
    String filePath;
    boolean error;
    int errorCode;
    String errorMessage;
}
