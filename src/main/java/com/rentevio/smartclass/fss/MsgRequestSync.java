/*
 * Request message with no fields of its own beyond those of Msg2.
 */
package com.rentevio.smartclass.fss;

import com.rentevio.net.msg.Msg2;

final class MsgRequestSync extends Msg2 {
}
