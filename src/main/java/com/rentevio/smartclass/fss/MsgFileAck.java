/*
 * Message carrying a session id, an error flag, code and text, and a file path.
 */
package com.rentevio.smartclass.fss;

import com.rentevio.net.msg.Msg2;

final class MsgFileAck extends Msg2 {
    long session;
    boolean error;
    int errorCode;
    String errorMessage;
    String filePath;
}
