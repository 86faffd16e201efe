/*
 * Stand-in for grafika's surface video encoder (outside code no registry serves), written from
 * CameraRecord's calls: H.264 from an input Surface, drained on its own thread.
 */
package com.android.grafika;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SurfaceEncoder implements Runnable {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;

    public interface OnCodecListener {
        void onCodecConfig(MediaFormat format);

        void onCodecData(ByteBuffer output, MediaCodec.BufferInfo info);

        void onCodecClose();
    }

    private final MediaCodec encoder;
    private final Surface inputSurface;
    private final OnCodecListener listener;
    private final Object frameLock = new Object();
    private final Thread thread;
    private volatile boolean running = true;

    public SurfaceEncoder(int width, int height, int bitRate, int frameRate, OnCodecListener listener) throws IOException {
        this.listener = listener;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate > 0 ? frameRate : 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = encoder.createInputSurface();
        encoder.start();
        thread = new Thread(this, "SurfaceEncoder");
        thread.start();
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * A frame is about to be rendered to the input surface: wakes the drain thread.
     */
    public void frameAvailableSoon() {
        synchronized (frameLock) {
            frameLock.notifyAll();
        }
    }

    public void shutdown() {
        running = false;
        try {
            encoder.signalEndOfInputStream();
        } catch (Exception ignore) {
        }
        frameAvailableSoon();
        try {
            thread.join(2000);
        } catch (InterruptedException ignore) {
        }
        try {
            encoder.stop();
        } catch (Exception ignore) {
        }
        encoder.release();
        inputSurface.release();
        listener.onCodecClose();
    }

    @Override
    public void run() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (true) {
                int index = encoder.dequeueOutputBuffer(info, 10000);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    listener.onCodecConfig(encoder.getOutputFormat());
                } else if (index >= 0) {
                    ByteBuffer output = encoder.getOutputBuffer(index);
                    boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    if (output != null && info.size > 0 && !config) {
                        output.position(info.offset);
                        output.limit(info.offset + info.size);
                        listener.onCodecData(output, info);
                    }
                    encoder.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                } else if (!running) {
                    break;
                } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    synchronized (frameLock) {
                        frameLock.wait(10);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
