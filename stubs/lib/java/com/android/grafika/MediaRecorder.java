/*
 * Stand-in for grafika's muxer wrapper (outside code no registry serves), written from
 * CameraActivity's calls: encoded H.264 in, an MP4 file out (MediaMuxer).
 */
package com.android.grafika;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaRecorder {
    private final MediaMuxer muxer;
    private int videoTrack = -1;
    private boolean started;
    private long firstPtsUs = -1;
    private long lastPtsUs;

    public MediaRecorder(File file) throws IOException {
        muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public synchronized void setupVideoTrack(MediaFormat format) {
        videoTrack = muxer.addTrack(format);
    }

    public synchronized void start() {
        muxer.start();
        started = true;
    }

    public synchronized void feedVideoBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (!started || videoTrack < 0 || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return;
        }
        if (firstPtsUs < 0) {
            firstPtsUs = info.presentationTimeUs;
        }
        lastPtsUs = info.presentationTimeUs;
        muxer.writeSampleData(videoTrack, buffer, info);
    }

    public synchronized void stop() {
        if (started) {
            started = false;
            muxer.stop();
        }
        muxer.release();
    }

    /**
     * Milliseconds between the first and the last frame written.
     */
    public synchronized long getRecordTime() {
        return firstPtsUs < 0 ? 0 : (lastPtsUs - firstPtsUs) / 1000;
    }
}
