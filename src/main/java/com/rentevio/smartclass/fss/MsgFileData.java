/*
 * Message whose only own field is a transfer session id.
 */
package com.rentevio.smartclass.fss;

import com.rentevio.net.msg.Msg2;

final class MsgFileData extends Msg2 {
    long session;
}
