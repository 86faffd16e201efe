/*
 * Response message with a session id, an error flag and error text.
 */
package com.rentevio.smartclass.fss;

import com.rentevio.net.msg.Msg2;

final class MsgResponseOpen extends Msg2 {
    long session;
    boolean error;
    String errorMessage;
}
