/*
 * Callback that receives bytes from a peer address as buffer[start, start+len).
 */
package com.rentevio.net;

interface IReceiver {

    public abstract void onReceive(String ip, byte[] buffer, int start, int len);

}
