/*
 * Request message with a session id, a file path and a target directory.
 */
package com.rentevio.smartclass.fss;

import com.rentevio.net.msg.Msg2;

final class MsgRequestGet extends Msg2 {
    long session;
    String filePath;
    String dir;
}
