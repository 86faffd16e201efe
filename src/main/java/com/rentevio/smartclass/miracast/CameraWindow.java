/*
 * Forwards encoded video from a GlobalCamera to remote peers, acting as that camera's stream
 * listener. It sends a start message with format and facing, one header-prefixed data message per
 * frame, and a stop message, all carrying the session id set in start. The start method must run
 * before the callbacks, which use remoteControl and dataFlow, and stop nulls those fields. Unlike
 * CameraStream it keeps no copy of the start message or key frame for clients that join later.
 */
package com.rentevio.smartclass.miracast;

import android.content.Context;
import android.media.MediaFormat;

import com.android.grafika.CameraRecord;
import com.android.grafika.GlobalCamera;
import com.rentevio.net.msg.DataFlow;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.msg2.MsgMediaDataV;
import com.rentevio.smartclass.msg2.MsgMediaStart;
import com.rentevio.smartclass.msg2.MsgMediaStop;

final class CameraWindow implements CameraRecord.OnStreamListener {

    private GlobalCamera globalCamera;
    private IRemoteControl remoteControl;
    private DataFlow dataFlow;
    private long session;
    private String mediaTag;

    public long getSession() {
        return session;
    }

    /**
     * The flag becomes the tag on the start message; each call gets a fresh nanoTime session.
     */
    void start(Context context, IRemoteControl remoteControl, DataFlow dataFlow, String flag, CameraRecord.Quality quality, boolean backCamera, GlobalCamera.KeyListener keyListener) {
        globalCamera = new GlobalCamera(context, quality, this, backCamera);
        this.remoteControl = remoteControl;
        this.dataFlow = dataFlow;
        globalCamera.start(keyListener);
        this.mediaTag = flag;
        session = System.nanoTime();
    }

    /**
     * Must follow start, because globalCamera is used without a null check.
     */
    void stop() {
        globalCamera.stop();
        globalCamera = null;
        remoteControl = null;
        dataFlow = null;
        mediaTag = null;
    }

    // 缓存数据
    private byte[] frameBuffer;

    @Override
    public void onStreamStarted(CameraRecord cr, MediaFormat format) {
        MsgMediaStart msg = new MsgMediaStart();
        MsgMediaStart.VideoInfo videoInfo = new MsgMediaStart.VideoInfo();
        msg.setDataFlow(dataFlow);
        msg.session = session;
        videoInfo.width = format.getInteger(MediaFormat.KEY_WIDTH);
        videoInfo.height = format.getInteger(MediaFormat.KEY_HEIGHT);
        videoInfo.frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        msg.video = videoInfo;
        msg.name = remoteControl.getDisplayName();
        msg.tag = mediaTag;
        msg.dev = cr.isBackFaceCamera() ? "camera" : "front-facing-camera";
        remoteControl.sendMsgAsync(msg);
    }

    @Override
    public void onStreamData(CameraRecord cr, byte[] bo, int off, int len, long presentationTimeUs, int flags) {
        MsgMediaDataV msg = new MsgMediaDataV();
        msg.setDataFlow(dataFlow);
        msg.session = session;
        msg.keyFrame = CameraRecord.isKeyFrame(flags);

        // 需要给头数据预留空间
        final int U64SIZE = 4 * 1024;  // 头数据不应超过这么大
        // Same 4 KiB header headroom as CameraStream: a 10000-byte frame needs a 14096-byte
        // buffer.
        int bufferSize = len + U64SIZE;
        byte[] mFrameBuffer = frameBuffer;
        if (mFrameBuffer == null || mFrameBuffer.length < bufferSize) {
            mFrameBuffer = new byte[bufferSize];
            frameBuffer = mFrameBuffer;
        }

        int realLen = cr.copyWithHeader(bo, off, len, flags, mFrameBuffer);
        msg.setBuffer(mFrameBuffer, 0, realLen);
        // The same buffer is overwritten by the next frame.
        remoteControl.sendMsgAsync(msg);
    }

    @Override
    public void onStreamStoped(CameraRecord cr) {
        MsgMediaStop msg = new MsgMediaStop();
        msg.setDataFlow(dataFlow);
        msg.session = session;
        remoteControl.sendMsgAsync(msg);
    }
}
