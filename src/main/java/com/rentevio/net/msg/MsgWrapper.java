/*
 * Gives Msg2.toBytes its top-level JSON: command, data flow and message.
 */
package com.rentevio.net.msg;

class MsgWrapper extends Msg
{
	private DataFlow dataFlow;
	private String cmd;
	private Msg2 msg;

	MsgWrapper(Msg2 msg)
	{
		cmd = msg.getCmd();
		dataFlow = msg.getDataFlow();
		this.msg = msg;
	}
}
