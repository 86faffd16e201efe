package com.rentevio.media;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.os.Build;
import android.util.Log;

/**
 * Captures 16-bit PCM from the microphone (or, with a playback capture configuration, from what
 * other apps play) on its own thread and hands each read chunk to the listener.
 */
final class AudioRecord implements Runnable {
    private static final String TAG = "AudioRecord";
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * HAEncoder's input buffers hold 16 frames of 1024 bytes.
     */
    private static final int MAX_CHUNK = 16384;

    interface OnReadPcmDataListener {
        void OnReadPcmData(byte[] data);
    }

    private final int source;
    private final int sampleRate;
    private AudioPlaybackCaptureConfiguration captureConfig;
    private OnReadPcmDataListener listener;
    private volatile boolean running;
    private Thread thread;

    AudioRecord(int source, int sampleRate) {
        this.source = source;
        this.sampleRate = sampleRate;
    }

    void setOnReadPcmDataListener(OnReadPcmDataListener listener) {
        this.listener = listener;
    }

    void setVADEnabled(boolean enabled) {
    }

    void setAutomaticDetectionMuteEnabled(boolean enabled) {
    }

    void useAudioPlaybackCapture(AudioPlaybackCaptureConfiguration config) {
        this.captureConfig = config;
    }

    int getSampleRate() {
        return sampleRate;
    }

    int getChannels() {
        // Always 1, matching CHANNEL_IN_MONO.
        return 1;
    }

    synchronized void start() {
        // A second start while the thread runs does nothing.
        if (thread == null) {
            running = true;
            thread = new Thread(this, TAG);
            thread.start();
        }
    }

    synchronized void stop() {
        // The flag is cleared before join so the loop exits after its current read. join then
        // waits until the record is stopped and released.
        running = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException ignore) {
            }
            thread = null;
        }
    }

    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.Q)
    private android.media.AudioRecord create(int bufferSize) {
        // Playback capture needs the Builder API (API 29+). In that case source is ignored.
        if (captureConfig != null) {
            AudioFormat format = new AudioFormat.Builder().setSampleRate(sampleRate)
                    .setChannelMask(CHANNEL_CONFIG).setEncoding(ENCODING).build();
            return new android.media.AudioRecord.Builder().setAudioFormat(format)
                    .setBufferSizeInBytes(bufferSize).setAudioPlaybackCaptureConfig(captureConfig).build();
        }
        return new android.media.AudioRecord(source, sampleRate, CHANNEL_CONFIG, ENCODING, bufferSize);
    }

    @Override
    public void run() {
        int minSize = android.media.AudioRecord.getMinBufferSize(sampleRate, CHANNEL_CONFIG, ENCODING);
        // getMinBufferSize returns a negative error code for an unsupported setting. Then a
        // 4096-byte chunk is used. Otherwise the chunk is the minimum, capped at 16384.
        int chunk = minSize > 0 ? Math.min(minSize, MAX_CHUNK) : 4096;
        android.media.AudioRecord record = null;
        try {
            // Twice the larger of minimum and chunk. A minimum of 3528 gives a 3528-byte chunk in
            // a 7056-byte buffer. An error minimum gives 8192.
            record = create(Math.max(minSize, chunk) * 2);
            record.startRecording();
            byte[] buffer = new byte[chunk];
            while (running) {
                int read = record.read(buffer, 0, buffer.length);
                if (read < 0) {
                    Log.e(TAG, "read error " + read);
                    break;
                }
                // Read once so a listener replaced during the loop is either called whole or not
                // at all.
                OnReadPcmDataListener listener = this.listener;
                if (read > 0 && listener != null) {
                    // The listener copies the chunk, so the read buffer is reused when full.
                    byte[] data = buffer;
                    // A short read gets an array of exactly read bytes, so the listener never sees
                    // stale tail bytes.
                    if (read < buffer.length) {
                        data = new byte[read];
                        System.arraycopy(buffer, 0, data, 0, read);
                    }
                    listener.OnReadPcmData(data);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "capture failed", e);
        } finally {
            // Runs after a read error, an exception, or a failed startRecording, so the record is
            // always released.
            if (record != null) {
                try {
                    record.stop();
                } catch (Exception ignore) {
                }
                record.release();
            }
        }
    }
}
