/*
 * Declares no fields; the message type itself is the whole command.
 */
package com.rentevio.control.msg;

import com.rentevio.net.msg.Msg2;

public class MsgStopMiracast extends Msg2 {
}
