/*
 * Callback contract that receives a selector and one of its selection keys.
 */
package com.rentevio.net;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

interface IHandler {
	public void execute(Selector selector, SelectionKey key);
}
