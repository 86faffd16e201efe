package com.rentevio.net;

import java.util.List;

/**
 * Carries framed bytes to and from peers; the received frames go to the receiver that is set.
 */
abstract class AbstractMessenger {

    private volatile IReceiver receiver;

    public void setReceiver(IReceiver receiver) {
        this.receiver = receiver;
    }

    public IReceiver getReceiver() {
        return receiver;
    }

    /**
     * @return len when sent, 0 when nothing was sent, < 0 on a write error
     */
    public abstract int send(byte[] data, int offset, int length, String address);

    public abstract void send(byte[] data, int offset, int length, List<String> targets, List<String> failed);

    public boolean isServer() {
        return false;
    }
}
