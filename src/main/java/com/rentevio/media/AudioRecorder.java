package com.rentevio.media;

import android.annotation.TargetApi;
import android.media.AudioAttributes;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 录音: the audio twin of ScreenRecorder. One AAC stream (AudioStream) is shared by every
 * listener: the first start starts it, the last stop stops it. A listener that joins a running
 * stream gets the cached format (csd-0 included) before its first frame.
 */
public final class AudioRecorder implements AudioStream.OnStreamListener {
    private static final String TAG = "AudioRecorder";
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 1;
    private static final int BIT_RATE = 64000;
    private static final int AAC_PROFILE_LC = 2;
    /**
     * 4 for 44100. It is used in every ADTS header.
     */
    private static final int RATE_INDEX = AACPlayer.rateIndex(SAMPLE_RATE);
    private static AudioRecorder audioRecorder;

    public interface OnStreamListener {
        void onStreamStarted(AudioRecorder recorder, MediaFormat format);

        void onStreamData(AudioRecorder recorder, byte[] buffer, int offset, int length, long timeUs, int flags);

        void onStreamStoped(AudioRecorder recorder);
    }

    private static final class Client {
        private final OnStreamListener listener;
        private boolean started;

        Client(OnStreamListener listener) {
            this.listener = listener;
        }
    }

    private final List<Client> clients = new ArrayList<>(4);
    private AudioStream audioStream;
    private MediaFormat format;
    private MediaProjection mediaProjection;

    private AudioRecorder() {
    }

    /**
     * Lazily created, and synchronized so two threads get the same instance.
     */
    public static synchronized AudioRecorder getInstance() {
        if (audioRecorder == null) {
            audioRecorder = new AudioRecorder();
        }
        return audioRecorder;
    }

    /**
     * The next stream records what other apps play instead of the microphone (API 29+). It holds
     * until that stream stops.
     */
    public void useAudioPlaybackCapture(MediaProjection mediaProjection) {
        // Guarded by clients like the other stream state, since start reads it under that lock.
        synchronized (clients) {
            this.mediaProjection = mediaProjection;
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private AudioPlaybackCaptureConfiguration captureConfig() {
        // Below API 29, or with no projection, the stream records the microphone.
        if (mediaProjection == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null;
        }
        return new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build();
    }

    public void start(OnStreamListener listener) {
        synchronized (clients) {
            // Registering the same listener twice is ignored, so it never gets frames twice.
            if (isActivated(listener)) {
                return;
            }
            Client client = new Client(listener);
            clients.add(client);
            // The first client creates the stream. captureConfig is read only here, so
            // useAudioPlaybackCapture must come before this start to take effect.
            if (audioStream == null) {
                audioStream = new AudioStream(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, BIT_RATE, captureConfig());
                audioStream.setListener(this);
                audioStream.start();
            } else if (format != null) {
                client.started = true;
                listener.onStreamStarted(this, format);
            }
        }
    }

    /**
     * onStreamStoped reaches the listener before this returns.
     */
    public void stop(OnStreamListener listener) {
        AudioStream stream = null;
        synchronized (clients) {
            for (Client client : clients) {
                if (client.listener == listener) {
                    // Removing while iterating works only because the loop breaks right after.
                    // Going on would throw ConcurrentModificationException.
                    clients.remove(client);
                    if (client.started) {
                        client.started = false;
                        listener.onStreamStoped(this);
                    }
                    break;
                }
            }
            // The last client leaving clears the format and projection, so the next stream records
            // the microphone unless capture is set again.
            if (clients.isEmpty() && audioStream != null) {
                stream = audioStream;
                audioStream = null;
                format = null;
                mediaProjection = null;
            }
        }
        // Called after the lock is released. The stream's callbacks take the same lock. By now
        // clients is empty, so its onStreamStoped reaches no one.
        if (stream != null) {
            stream.stop();
        }
    }

    public boolean isActivated(OnStreamListener listener) {
        synchronized (clients) {
            for (Client client : clients) {
                if (client.listener == listener) {
                    return true;
                }
            }
            return false;
        }
    }

    public int getSampleRate() {
        return SAMPLE_RATE;
    }

    public int getChannels() {
        return CHANNELS;
    }

    /**
     * Writes a 7-byte ADTS header (AAC LC, no CRC) and then the raw frame into out.
     *
     * @return the bytes written: length + 7
     */
    public int copyWithHeader(byte[] data, int offset, int length, byte[] out) {
        // frameLength has 13 bits, so length can be at most 8184. out needs length + 7 bytes. For
        // length 200: 50 40 19 FF after FF F1 and before FC, frameLength 207.
        int frameLength = length + 7;
        out[0] = (byte) 0xFF;
        // MPEG-4, no CRC (protection absent = 1).
        out[1] = (byte) 0xF1;
        out[2] = (byte) (((AAC_PROFILE_LC - 1) << 6) | (RATE_INDEX << 2) | (CHANNELS >> 2));
        out[3] = (byte) (((CHANNELS & 3) << 6) | (frameLength >> 11));
        out[4] = (byte) ((frameLength & 0x7FF) >> 3);
        // Buffer fullness 0x7FF (variable rate) spans these two bytes. The last two bits are 0:
        // one raw data block per frame.
        out[5] = (byte) (((frameLength & 7) << 5) | 0x1F);
        out[6] = (byte) 0xFC;
        System.arraycopy(data, offset, out, 7, length);
        return frameLength;
    }

    @Override
    public void onStreamStarted(MediaFormat format) {
        Log.i(TAG, "audio stream started " + format);
        synchronized (clients) {
            // Cached for clients that join while the stream runs.
            this.format = format;
            for (Client client : clients) {
                if (!client.started) {
                    client.started = true;
                    client.listener.onStreamStarted(this, format);
                }
            }
        }
    }

    @Override
    public void onStreamData(byte[] data, int offset, int size, long pts, int flag) {
        // Only started clients get frames, so each client sees the format before any data.
        // Listeners run while the clients lock is held.
        synchronized (clients) {
            for (Client client : clients) {
                if (client.started) {
                    client.listener.onStreamData(this, data, offset, size, pts, flag);
                }
            }
        }
    }

    @Override
    public void onStreamStoped() {
        synchronized (clients) {
            for (Client client : clients) {
                if (client.started) {
                    // Cleared so a client still registered gets onStreamStarted again if a new
                    // stream starts.
                    client.started = false;
                    client.listener.onStreamStoped(this);
                }
            }
        }
    }
}
