/*
 * Adds no fields to Msg2, so its class alone distinguishes it.
 */
package com.rentevio.smartclass.msg2;

import com.rentevio.net.msg.Msg2;

public class MsgHeartbeat extends Msg2 {
}
