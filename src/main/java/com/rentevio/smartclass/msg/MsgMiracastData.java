/*
 * Mirroring frame message that wraps encoded bytes and marks whether they form a keyframe.
 */
package com.rentevio.smartclass.msg;

import com.rentevio.net.msg.Msg;

public class MsgMiracastData extends Msg {
    public int flag;
    public boolean keyFrame;

    public MsgMiracastData() {
    }

    public MsgMiracastData(byte[] data, boolean keyFrame) {
        super(data);
        this.keyFrame = keyFrame;
        // flag becomes 1 only for keyframes; for other frames it stays 0.
        if (keyFrame) {
            this.flag = 1;
        }
    }
}
