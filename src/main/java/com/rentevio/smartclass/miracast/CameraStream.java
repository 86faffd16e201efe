/*
 * Streams encoded camera video to remote peers through IRemoteControl. It sends a start message
 * with the format and camera facing, then one data message per frame, then a stop message, each
 * stamped with one session id. The start method creates a CameraRecord whose listener builds these
 * messages. Under mediaLock the listener also keeps the latest start message and a private copy of
 * the latest key frame. restoreClientMediaState can then replay both to a single client that joins
 * late, if the data flow's policy covers that client. Calls to start are ignored while a recording
 * exists; stop clears it.
 */
package com.rentevio.smartclass.miracast;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.view.Surface;

import com.android.grafika.CameraRecord;
import com.android.grafika.CameraUtils;
import com.rentevio.net.msg.DataFlow;
import com.rentevio.net.msg.Msg2;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.msg2.MsgMediaDataV;
import com.rentevio.smartclass.msg2.MsgMediaStart;
import com.rentevio.smartclass.msg2.MsgMediaStop;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public final class CameraStream {
    /**
     * Taken from System.nanoTime() at construction and copied into every start, data and stop
     * message, so receivers can group them by stream.
     */
    private final long session;
    /**
     * Held weakly so this object does not keep the context alive; start returns without recording
     * once the context has been collected.
     */
    private final WeakReference<Context> wContext;
    private final IRemoteControl remoteControl;
    private final DataFlow dataFlow;
    private final String mediaTag;
    /**
     * Guards msgMediaStart, msgMediaDataV and keyFrameBuffer, which the encoder callbacks write
     * and restoreClientMediaState reads on another call path.
     */
    private final Object mediaLock = new Object();
    private CameraRecord cameraRecord;
    private MsgMediaStart msgMediaStart;
    private MsgMediaDataV msgMediaDataV;
    /**
     * The per-frame buffer is overwritten by every frame, so the cached key-frame message is
     * re-pointed at this separate copy to keep its bytes intact.
     */
    private byte[] keyFrameBuffer;

    public CameraStream(Context context, IRemoteControl remoteControl, DataFlow dataFlow) {
        this(context, remoteControl, dataFlow, null);
    }

    /**
     * The flag becomes the tag on each start message; the public constructor passes null.
     */
    CameraStream(Context context, IRemoteControl remoteControl, DataFlow dataFlow, String flag) {
        session = System.nanoTime();
        wContext = new WeakReference<>(context);
        this.remoteControl = remoteControl;
        this.dataFlow = dataFlow;
        this.mediaTag = flag;
    }

    public long getSession() {
        return session;
    }

    public void start(Surface surface, int width, int height) {
        Context context = wContext.get();
        if (context == null) return;
        // A second start is ignored until stop has cleared cameraRecord.
        if (cameraRecord != null) return;

        //摄像头录制质量
        CameraRecord.Quality quality = CameraRecord.Quality.HD;
        // Full HD is used when a back camera exists; otherwise HD.
        if (CameraUtils.hasBackCamera()) {
            quality = CameraRecord.Quality.FHD;
        }

        // 监听器
        CameraRecord.OnStreamListener listener = new CameraRecord.OnStreamListener() {
            // One reusable output buffer per listener; it only ever grows.
            private byte[] mFrameBuffer;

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

                synchronized (mediaLock) {
                    remoteControl.sendMsgAsync(msg);
                    msgMediaStart = msg;
                }
            }

            @Override
            public void onStreamData(CameraRecord cr, byte[] bo, int off, int len, long presentationTimeUs, int flags) {
                MsgMediaDataV msg = new MsgMediaDataV();
                msg.setDataFlow(dataFlow);
                msg.session = session;
                msg.keyFrame = CameraRecord.isKeyFrame(flags);

                // 需要给头数据预留空间
                final int U64SIZE = 4 * 1024;  // 头数据不应超过这么大
                // Reserves 4 KiB beyond the payload for the header that copyWithHeader writes; for
                // example, len 50000 gives a 54096-byte buffer.
                int bufferSize = len + U64SIZE;
                byte[] mFrameBuffer = this.mFrameBuffer;
                if (mFrameBuffer == null || mFrameBuffer.length < bufferSize) {
                    mFrameBuffer = new byte[bufferSize];
                    this.mFrameBuffer = mFrameBuffer;
                }

                // realLen is the number of bytes written, header plus frame data, and bounds the
                // message view.
                int realLen = cr.copyWithHeader(bo, off, len, flags, mFrameBuffer);
                msg.setBuffer(mFrameBuffer, 0, realLen);

                synchronized (mediaLock) {
                    remoteControl.sendMsgAsync(msg);
                    // After sending, a key frame is copied into keyFrameBuffer and the message is
                    // re-pointed there before caching, since the next frame reuses mFrameBuffer.
                    if (msg.keyFrame) {
                        // Grows only; a smaller key frame reuses the larger array, with realLen
                        // limiting what is sent.
                        if (keyFrameBuffer == null || keyFrameBuffer.length < realLen) {
                            keyFrameBuffer = new byte[realLen];
                        }
                        System.arraycopy(mFrameBuffer, 0, keyFrameBuffer, 0, realLen);
                        msg.setBuffer(keyFrameBuffer, 0, realLen);
                        msgMediaDataV = msg;
                    }
                }
            }

            @Override
            public void onStreamStoped(CameraRecord cr) {
                MsgMediaStop msg = new MsgMediaStop();
                msg.setDataFlow(dataFlow);
                msg.session = session;

                synchronized (mediaLock) {
                    remoteControl.sendMsgAsync(msg);
                    // Clearing both caches stops restoreClientMediaState from replaying a stream
                    // that has ended.
                    msgMediaStart = null;
                    msgMediaDataV = null;
                }
            }
        };

        cameraRecord = new CameraRecord(context, surface, width, height, quality, listener);
        cameraRecord.start();
    }

    /**
     * Once cameraRecord is null, start may create a new recording.
     */
    public void stop() {
        if (cameraRecord != null) {
            cameraRecord.stop();
            cameraRecord = null;
        }
    }

    /**
     * Needs an active recording: cameraRecord is null before start and after stop.
     */
    public Camera getCamera() {
        return cameraRecord.getCamera();
    }

    /**
     * Replays the cached start message and, if present, the last key frame to one client. ToServer
     * never replays. ToTarget needs clientId among the destinations. ToGroup needs groupId among
     * the destinations and, when device types are listed, deviceType among them. Any other policy
     * skips these checks.
     */
    public final void restoreClientMediaState(String deviceType, String clientId, String groupId) {
        DataFlow.Policy policy = dataFlow.getPolicy();
        if (policy == DataFlow.Policy.ToServer) {
            return;
        }
        String[] dataFlowTargets = dataFlow.getDest();
        if (policy == DataFlow.Policy.ToTarget) {
            if (dataFlowTargets == null || dataFlowTargets.length == 0 || !Arrays.asList(dataFlowTargets).contains(clientId)) {
                return;
            }
        }
        String[] dataFlowTypes = dataFlow.getTypes();
        if (policy == DataFlow.Policy.ToGroup) {
            if (dataFlowTargets == null || dataFlowTargets.length == 0 || groupId == null || !Arrays.asList(dataFlowTargets).contains(groupId)) {
                return;
            }
            if (dataFlowTypes != null && dataFlowTypes.length > 0 && !Arrays.asList(dataFlowTypes).contains(deviceType)) {
                return;
            }
        }

        synchronized (mediaLock) {
            Msg2 msgMediaStart = this.msgMediaStart;
            if (msgMediaStart != null) {
                // The replay is addressed only to clientId from this device. The cached messages
                // keep this new data flow afterwards. The key frame goes only after the start
                // message, so the client learns the format first.
                DataFlow dataFlow = new DataFlow(remoteControl.getClientDeviceId(), DataFlow.Policy.ToTarget, new String[]{clientId}, null);
                msgMediaStart.setDataFlow(dataFlow);
                remoteControl.sendMsgAsync(msgMediaStart);
                Msg2 msgMediaDataV = this.msgMediaDataV;
                if (msgMediaDataV != null) {
                    msgMediaDataV.setDataFlow(dataFlow);
                    remoteControl.sendMsgAsync(msgMediaDataV);
                }
            }
        }
    }
}
