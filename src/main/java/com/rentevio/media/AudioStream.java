/*
 * Captures PCM audio through AudioRecord, copies each chunk into a buffer taken from a recycler,
 * and feeds it to an AAC encoder. Encoded output is copied into a reusable byte array and passed
 * to the registered OnStreamListener. The encoder reports its format through onCodecConfig, which
 * marks the stream active and signals the start. stop shuts down the recorder, then the encoder,
 * and signals the stop only if a start was reported. start must run before PCM arrives, because
 * OnReadPcmData calls the encoder field.
 */
package com.rentevio.media;

import android.media.AudioPlaybackCaptureConfiguration;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

final class AudioStream implements HAEncoder.OnMediaInfoListener, AudioRecord.OnReadPcmDataListener {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;

    interface OnStreamListener {
        void onStreamStarted(MediaFormat format);

        void onStreamData(byte[] data, int offset, int size, long pts, int flag);

        void onStreamStoped();
    }

    private final AtomicBoolean streaming = new AtomicBoolean(false);
    private byte[] tmpBuffer;
    private HAEncoder encoder;
    private OnStreamListener listener;
    private int bitrate;
    private AudioRecord audioRecord;
    /**
     * newInstance returns null, so OnReadPcmData treats a null result as a miss and allocates;
     * onReleaseBuffer hands used buffers back here.
     */
    private ObjectRecycler<byte[]> cache = new ObjectRecycler<byte[]>() {
        @Override
        public byte[] newInstance() {
            return null;
        }
    };

    AudioStream(int audioSource, int sampleRate, int bitrate, AudioPlaybackCaptureConfiguration config) {
        this.bitrate = bitrate;
        audioRecord = new AudioRecord(audioSource, sampleRate);
        audioRecord.setOnReadPcmDataListener(this);
        // 启用检测声音/语音信息功能
        audioRecord.setVADEnabled(true);
        // 启用自动消除静音功能
        audioRecord.setAutomaticDetectionMuteEnabled(true);
        // With playback capture configured, voice detection is switched off again, overriding the
        // setting made above.
        if (config != null) {
            audioRecord.useAudioPlaybackCapture(config);
            audioRecord.setVADEnabled(false);
        }
    }

    @Override
    public void OnReadPcmData(byte[] data) {
        byte[] buffer = cache.obtainBuffer();
        // A recycled buffer is reused only if it holds the whole chunk; otherwise a new one
        // exactly data.length long is allocated.
        if (buffer == null || buffer.length < data.length) {
            buffer = new byte[data.length];
        }
        System.arraycopy(data, 0, buffer, 0, data.length);
        encoder.feedBuffer(buffer);
    }

    @Override
    public void onCodecConfig(MediaFormat format) {
        streaming.set(true);
        OnStreamListener listener = this.listener;
        if (listener != null) {
            listener.onStreamStarted(format);
        }
    }

    @Override
    public void onOutputEncodedData(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        if (listener != null) {
            int size = byteBuffer.remaining();
            // tmpBuffer only grows, and the next output overwrites it, so listeners must consume
            // bytes 0..size during the call.
            if (tmpBuffer == null || tmpBuffer.length < size) {
                tmpBuffer = new byte[size];
            }
            byteBuffer.get(tmpBuffer, 0, size);
            listener.onStreamData(tmpBuffer, 0, size, bufferInfo.presentationTimeUs, bufferInfo.flags);
        }
    }

    @Override
    public void onReleaseBuffer(byte[] buffer) {
        cache.recycle(buffer);
    }

    public void start() {
        try {
            encoder = new HAEncoder(MIME_TYPE, audioRecord.getSampleRate(), audioRecord.getChannels(), bitrate, this);
            encoder.start();
            audioRecord.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        audioRecord.stop();
        HAEncoder encoder = this.encoder;
        if (encoder != null) {
            encoder.stop();
            this.encoder = null;
        }
        // onStreamStoped fires only if onCodecConfig ran, so stopping before the encoder is
        // configured sends no stop event.
        if (streaming.get()) {
            streaming.set(false);
            OnStreamListener listener = this.listener;
            if (listener != null) {
                listener.onStreamStoped();
            }
        }
        cache.clear();
    }

    public void setListener(OnStreamListener listener) {
        this.listener = listener;
    }
}
