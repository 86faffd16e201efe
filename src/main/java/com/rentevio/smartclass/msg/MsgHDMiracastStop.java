/*
 * Stop signal for screen mirroring with no fields; only its type carries meaning.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

public class MsgHDMiracastStop extends Msg {
}
