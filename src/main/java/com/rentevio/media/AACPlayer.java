package com.rentevio.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Plays raw AAC LC frames: a MediaCodec decoder (configured with the two-byte AudioSpecificConfig
 * for the rate and channels) turns them into PCM for a PCMPlayer.
 */
public class AACPlayer implements IAudioPlayer {
    private static final String TAG = "AACPlayer";
    /**
     * The array position is the AAC sampling frequency index, so the order must not change. 44100
     * sits at index 4.
     */
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};

    private final int sampleRate;
    private final int channels;
    private final PCMPlayer pcmPlayer = new PCMPlayer();
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaCodec decoder;
    private byte[] pcm;
    private long ptsUs;

    public AACPlayer(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        // The decoder's output is 16-bit PCM, so the player is set up for 16 bits per sample.
        pcmPlayer.configParams(sampleRate, channels, 16).init();
    }

    static int rateIndex(int rate) {
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == rate) {
                return i;
            }
        }
        // An unlisted rate falls back to index 4 (44100) in csd-0, while the MediaFormat keeps the
        // given rate.
        return 4;
    }

    /**
     * Created on first write. If creation fails, decoder stays null, so the next write tries
     * again.
     */
    private MediaCodec decoder() {
        if (decoder == null) {
            try {
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
                int index = rateIndex(sampleRate);
                // AudioSpecificConfig: 5 bits object type (2 = LC), 4 bits rate index, 4 bits channels
                byte[] csd = {(byte) ((2 << 3) | (index >> 1)), (byte) (((index & 1) << 7) | (channels << 3))};
                // For 44100 mono (index 4, channels 1): 0x12, 0x08. channels must fit in 4 bits.
                format.setByteBuffer("csd-0", ByteBuffer.wrap(csd));
                MediaCodec codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                codec.configure(format, null, null, 0);
                codec.start();
                decoder = codec;
            } catch (Exception e) {
                Log.e(TAG, "no AAC decoder", e);
            }
        }
        return decoder;
    }

    /**
     * One AAC frame, without an ADTS header.
     */
    @Override
    public synchronized void write(byte[] audioSamples, int offsetInBytes, int sizeInBytes) {
        MediaCodec codec = decoder();
        if (codec == null) {
            return;
        }
        // Waits up to 10 ms for an input buffer. If none frees up, this frame is dropped and ptsUs
        // doesn't advance.
        int in = codec.dequeueInputBuffer(10000);
        if (in >= 0) {
            ByteBuffer buffer = codec.getInputBuffer(in);
            buffer.clear();
            buffer.put(audioSamples, offsetInBytes, sizeInBytes);
            codec.queueInputBuffer(in, 0, sizeInBytes, ptsUs, 0);
            // Each AAC LC frame holds 1024 samples per channel. At 44100 that is 23219 µs,
            // truncated from 23219.95.
            ptsUs += 1024L * 1000000L / sampleRate;
        }
        int out;
        // Drains every ready output buffer without waiting. A format change has no buffer to
        // release, so it is skipped.
        while ((out = codec.dequeueOutputBuffer(info, 0)) >= 0 || out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            if (out < 0) {
                continue;
            }
            ByteBuffer buffer = codec.getOutputBuffer(out);
            if (buffer != null && info.size > 0) {
                // Grows only when a larger output arrives and is reused after that.
                if (pcm == null || pcm.length < info.size) {
                    pcm = new byte[info.size];
                }
                buffer.position(info.offset);
                buffer.get(pcm, 0, info.size);
                pcmPlayer.write(pcm, 0, info.size);
            }
            codec.releaseOutputBuffer(out, false);
        }
    }

    @Override
    public void write(short[] audioSamples, int offsetInShorts, int sizeInShorts) {
        pcmPlayer.write(audioSamples, offsetInShorts, sizeInShorts);
    }

    @Override
    public void setVolume(float volume) {
        pcmPlayer.setVolume(volume);
    }

    @Override
    public boolean isPlaying() {
        return pcmPlayer.isPlaying();
    }

    @Override
    public void start() {
        pcmPlayer.start();
    }

    @Override
    public void stopPlayback() {
        pcmPlayer.stopPlayback();
    }

    @Override
    public synchronized void release() {
        if (decoder != null) {
            try {
                // stop can throw in some codec states. release still runs.
                decoder.stop();
            } catch (Exception ignore) {
            }
            decoder.release();
            decoder = null;
        }
        pcmPlayer.release();
    }
}
