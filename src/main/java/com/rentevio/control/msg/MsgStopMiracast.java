package com.rentevio.control.msg;

/**
 * Stops Miracast; it carries no fields of its own.
 */
public class MsgStopMiracast extends Msg2 {
}
