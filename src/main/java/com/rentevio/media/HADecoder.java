/*
 * Decodes compressed audio with a MediaCodec built from the given track format. The resulting PCM
 * is played through a PCMPlayer set up for 16 bits per sample at the track's rate and channel
 * count. After start, a caller alternates two calls: feedBuffer queues one compressed sample and
 * records its timestamp, and decodeAndPlay takes one decoded chunk and writes it to the player.
 * stop releases both. The last queued timestamp is kept under the object's lock, so
 * getCurrentPositionUs can subtract the player's buffered time from it on another thread.
 */
package com.rentevio.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * 音频解码器
 */
public class HADecoder {

    /**
     * Returned by decodeAndPlay once an output carries the end-of-stream flag; it is distinct from
     * the buffer indices and MediaCodec INFO_ codes that decodeAndPlay otherwise returns.
     */
    public static final int DECODE_OVER = -1000;

    private MediaFormat mediaFormat;
    private MediaCodec decoder;
    private PCMPlayer pcmPlayer;
    /**
     * Legacy buffer arrays fetched in start; outputBuffers is fetched again when the codec reports
     * INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private byte[] pcmBuffer;
    /**
     * Reused for every dequeueOutputBuffer call; decodeAndPlay reads its flags after each call.
     */
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    private int sampleRate = 0;
    private int channels = 0;
    /**
     * Timestamp of the most recently queued input sample, written and read under this object's
     * lock.
     */
    private long currentPositionUs = 0;

    private long durationUs = 0;

    public HADecoder(MediaFormat mediaFormat) throws Exception {
        this.mediaFormat = mediaFormat;
        this.sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        this.channels = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        try {
            // getLong throws when the format has no duration, so the exception is ignored and
            // durationUs stays 0.
            this.durationUs = mediaFormat.getLong("durationUs");
        } catch (Exception e) {
        }
        Log.i(getClass().getSimpleName(), "sampleRate:" + sampleRate + ", channels:" + channels);
        this.decoder = MediaCodec.createDecoderByType(this.mediaFormat.getString(MediaFormat.KEY_MIME));
        this.decoder.configure(this.mediaFormat, null, null, 0);
        this.pcmPlayer = new PCMPlayer();
        // Decoded bytes are written to the player unchanged, so its sample layout must match the
        // decoder's output.
        this.pcmPlayer.configParams(sampleRate, channels, 16).init();
        // Decoded chunks are copied through this array before being written to the player, so its
        // size starts at getMaxInputSize and grows when a larger chunk arrives.
        this.pcmBuffer = new byte[this.getMaxInputSize()];
    }

    public PCMPlayer getAudioPlayer() {
        return pcmPlayer;
    }

    public MediaFormat getMediaFormat() {
        return mediaFormat;
    }

    public int getMaxInputSize() {
        // Falls back to 65536 bytes when the track gives no maximum input size.
        return mediaFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? mediaFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : (64 * 1024);
    }

    /**
     * 获取媒体总时长
     */
    public long getDurationUs() {
        return durationUs;
    }

    /**
     * 获取通道数
     */
    public int getChannels() {
        return channels;
    }

    /**
     * 获取采样率
     */
    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * 获取当前位置
     */
    public long getCurrentPositionUs() {
        synchronized (this) {
            // Example: if the last queued sample was stamped 2000000 µs and the player reports
            // 300000 µs still buffered, the reported position is 1700000 µs.
            return currentPositionUs - pcmPlayer.getBufferdSamplesInUs();
        }
    }

    /**
     * 启动解码器
     */
    public void start() {
        // Must run before feedBuffer and decodeAndPlay, because the buffer arrays both of them
        // index are only fetched here, after the codec starts.
        decoder.start();
        inputBuffers = decoder.getInputBuffers();
        outputBuffers = decoder.getOutputBuffers();
        if (pcmPlayer != null) {
            pcmPlayer.start();
        }
    }

    /**
     * 填充数据
     */
    public int feedBuffer(byte[] buf, int offset, int size, long timestampUs) {
        // Waits up to 5 ms for a free input buffer; when none frees up it returns 0 and queues
        // nothing, so the caller must offer the same sample again.
        int inputBufIndex = decoder.dequeueInputBuffer(5000);
        if (inputBufIndex >= 0) {
            // A negative size marks end of input: an empty buffer flagged END_OF_STREAM is queued
            // and -1 returned, and once that flag reaches the output, decodeAndPlay returns
            // DECODE_OVER.
            if (size < 0) {
                decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return -1;
            }
            ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
            inputBuffer.clear();
            // put throws if size exceeds the buffer's capacity; offset and size must lie within
            // buf.
            inputBuffer.put(buf, offset, size);
            inputBuffer.flip();
            decoder.queueInputBuffer(inputBufIndex, 0, size, timestampUs, 0);// 队列buffer,等待解码
            synchronized (this) {
                currentPositionUs = timestampUs;
            }
            return size;
        }
        return 0;
    }

    /**
     * 解码音频,并填充到播放器
     */
    public int decodeAndPlay() {
        // Waits up to 10 ms for output; the index or INFO_ code is handed back to the caller
        // unless end of stream is seen.
        int outputBufIndex = decoder.dequeueOutputBuffer(info, 10000);
        switch (outputBufIndex) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                Log.i(getClass().getSimpleName(), "INFO_OUTPUT_BUFFERS_CHANGED");
                outputBuffers = decoder.getOutputBuffers();
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                Log.i(getClass().getSimpleName(), "Format changed, new format " + decoder.getOutputFormat());
                break;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                break;
            default:
                ByteBuffer outputBuffer = outputBuffers[outputBufIndex];
                if (pcmPlayer != null) {
                    // Grows the copy array only when needed: with the 65536-byte default, a
                    // 4096-byte chunk reuses it, while a 70000-byte chunk replaces it with a
                    // 70000-byte array.
                    if (info.size > pcmBuffer.length) {
                        pcmBuffer = new byte[info.size];
                    }
                    outputBuffer.get(pcmBuffer, 0, info.size);
                    pcmPlayer.write(pcmBuffer, 0, info.size);
                    outputBuffer.clear();
                }
                // Gives the buffer back to the codec for refilling, so it must not be read after
                // this.
                decoder.releaseOutputBuffer(outputBufIndex, true);
                break;
        }
        // All decoded frames have been rendered, we can stop playing now
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            // Checked after the switch, so an end-of-stream output still has its data written and
            // released before DECODE_OVER is returned.
            Log.d(getClass().getSimpleName(), "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
            return DECODE_OVER;
        }
        return outputBufIndex;
    }

    /**
     * 停止解码器
     */
    public void stop() {
        if (pcmPlayer != null) {
            pcmPlayer.release();
        }
        // A released codec cannot be started again, so this object is not reusable after stop.
        decoder.release();
        currentPositionUs = 0;
        durationUs = 0;
    }

}
