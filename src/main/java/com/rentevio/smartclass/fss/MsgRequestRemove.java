/*
 * Request message with a session id and the link path to remove.
 */
package com.rentevio.smartclass.fss;

import com.rentevio.net.msg.Msg2;

final class MsgRequestRemove extends Msg2 {
    long session;
    String linkPath;
}
