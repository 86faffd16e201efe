/*
 * Encodes 16-bit PCM chunks into compressed audio with a MediaCodec encoder on its own worker
 * thread. Callers queue raw chunks through feedBuffer into a synchronized list. The thread started
 * by start copies each chunk into a codec input buffer, stamps it from the running sample count,
 * hands the array back through onReleaseBuffer and passes every ready output to the listener, with
 * the codec configuration sent through onCodecConfig before any encoded data. The volatile
 * forceInputEOS flag is shared by both threads: run clears it on entry, start waits for that, and
 * stop sets it, after which the thread flushes the queue, signals end of stream and exits once the
 * codec reports it.
 */
package com.rentevio.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 音频编码器
 */
public class HAEncoder implements Runnable {

    private MediaCodec encoder;
    private MediaFormat outputFormat;
    /**
     * Pending PCM chunks, added by feedBuffer on the caller's thread and taken from the front by
     * run; the synchronized list makes each add and remove atomic across the two threads.
     */
    private List<byte[]> dataList = Collections.synchronizedList(new LinkedList<byte[]>());

    /**
     * Starts true so start can wait for run to clear it; after that, true means a stop was
     * requested. Being volatile, each thread sees the other's write.
     */
    private volatile boolean forceInputEOS = true;
    private OnMediaInfoListener onMediaInfoListener;
    private Thread thread;

    public HAEncoder(String mime, int sampleRate, int channelCount, int bitsPerSecond, OnMediaInfoListener onMediaInfoListener) throws Exception {
        this.onMediaInfoListener = onMediaInfoListener;

        // Picks the codec for the MIME type through CodecUtil, then creates it by that exact name.
        MediaCodecInfo codecInfo = CodecUtil.findEncoder(mime);
        if (codecInfo == null) {
            return;
        }

        Log.i(getClass().getSimpleName(), "Using codec : " + codecInfo.getName() + " supporting " + mime);
        CodecUtil.listSupportedProfileLevels(codecInfo, mime);

        outputFormat = MediaFormat.createAudioFormat(mime, sampleRate, channelCount);
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitsPerSecond);// 设置目标码率
        // 音频质量
        outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // With getFrameSize returning 1024, the maximum input size is 1024 * 16 = 16384 bytes.
        int maxInputSize = getFrameSize() * 16;
        outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
        Log.i(getClass().getSimpleName(), "frame size = " + getFrameSize());
        encoder = MediaCodec.createByCodecName(codecInfo.getName());
        if (encoder == null) {
            throw new RuntimeException("init encoder error!");
        }

        Log.d(getClass().getSimpleName(), "Configuring encoder with output format : " + outputFormat);

        // CONFIGURE_FLAG_ENCODE makes the codec an encoder; it is not started until start.
        encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    /**
     * 启动编码器
     */
    public void start() {
        // While the worker thread exists, a second start does nothing.
        if (thread == null) {
            // Drops chunks left from before, so only data fed after this start is encoded.
            dataList.clear();
            encoder.start();

            // run reads these arrays only on API levels below 21; newer levels fetch each buffer
            // by index.
            inputBuffers = encoder.getInputBuffers();
            outputBuffers = encoder.getOutputBuffers();

            thread = new Thread(this);
            thread.start();

            // Spins until run clears forceInputEOS, so isEncoding is true on return. Without this
            // wait, a stop called right after start could set the flag before run clears it, and
            // the thread would never see the stop request.
            while (forceInputEOS) {
                try {
                    Thread.sleep(2);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 是否正在编码
     */
    public boolean isEncoding() {
        return !forceInputEOS;
    }

    /**
     * 添加一段数据
     */
    public void feedBuffer(byte[] data) {
        // Each chunk should hold whole 16-bit samples for every channel, since run counts samples
        // as length / channels / 2. It must also fit in one codec input buffer, or run's put
        // throws and the thread ends.
        dataList.add(data);
    }

    /**
     * 停止编码器
     */
    public void stop() {
        if (thread == null) {
            return;
        }
        // Requests end of stream; run still encodes every queued chunk before sending it.
        forceInputEOS = true;
        try {
            // Blocks until run has drained the codec to its end-of-stream output or stopped on an
            // exception; an InterruptedException is swallowed.
            thread.join();
        } catch (InterruptedException e) {
        }
        thread = null;
        if (encoder != null) {
            try {
                // Exceptions from stop are only printed, so the codec is still released.
                encoder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            encoder.release();
            // Cleared so a second stop skips this block; thread is null as well, so a second stop
            // returns at the first check.
            encoder = null;
        }
    }

    /**
     * Legacy buffer arrays for API levels below 21, fetched in start and refreshed on
     * INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    @Override
    public void run() {
        // Tells start that the thread is running; from here the flag only becomes true again
        // through stop.
        forceInputEOS = false;
        // inputEOS means end of stream has been queued, outputEOS means the codec has returned it
        // and ends the loop, and gotConfig means onCodecConfig has been called.
        boolean inputEOS = false;
        boolean outputEOS = false;
        boolean gotConfig = false;
        // Set when the codec reports a new output format; it is preferred over a format rebuilt
        // from outputFormat.
        MediaFormat immediateOutputFormat = null;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int inputBufIndex;

        int sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        long presentationTimeUs = 0L;
        // Count of samples per channel queued so far, the base of every timestamp.
        long totalSamplesNum = 0L;
        // A chunk taken from the list but not yet queued; it is kept across passes while no input
        // buffer is free.
        byte[] chunkBuf = null;
        while (!outputEOS) {
            try {
                // Read once per pass, so the whole pass uses the same listener value.
                OnMediaInfoListener cb = onMediaInfoListener;
                if (chunkBuf == null && dataList.size() > 0) {
                    chunkBuf = dataList.remove(0);
                }
                // After a stop request the queued chunks are encoded first. Once none remain, an
                // end-of-stream buffer is queued and the loop runs until the codec reports it.
                boolean sendEOS = !inputEOS && forceInputEOS && chunkBuf == null && dataList.isEmpty();
                // Waits up to 5 ms for an input buffer only when there is a chunk or an end of
                // stream to send; otherwise the pass goes straight to draining output.
                if ((chunkBuf != null || sendEOS) && (inputBufIndex = encoder.dequeueInputBuffer(5000)) >= 0) {
                    ByteBuffer buffer;
                    int offset;
                    int sze;

                    if (Build.VERSION.SDK_INT < 21) {
                        buffer = inputBuffers[inputBufIndex];
                    } else {
                        buffer = encoder.getInputBuffer(inputBufIndex);
                    }

                    // At end of stream an empty flagged buffer is queued.
                    if (sendEOS) {
                        // Sets both offset and size to 0.
                        sze = offset = 0;
                        presentationTimeUs = 0L;
                        buffer.clear();
                    } else {
                        buffer.clear();
                        // Throws BufferOverflowException if the chunk exceeds the buffer's
                        // capacity; the catch below then ends the thread.
                        buffer.put(chunkBuf);
                        buffer.flip();

                        // The timestamp is taken before this chunk's samples are added. Example at
                        // 44100 Hz stereo with 4096-byte chunks: each chunk is 4096 / 2 / 2 = 1024
                        // samples, so the first chunk gets 0 µs and the second gets 1000000 * 1024
                        // / 44100 = 23219 µs after integer division.
                        presentationTimeUs = 1000000L * totalSamplesNum / sampleRate;
                        sze = chunkBuf.length;
                        // After flip the position is 0, so the data starts at the beginning of the
                        // buffer.
                        offset = buffer.position();
                        // 16位采样, 按通道数折算采样数
                        int samples = sze / channelCount / 2;
                        totalSamplesNum += (samples);
                    }
                    int flags = sendEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;
                    encoder.queueInputBuffer(inputBufIndex, offset, sze, presentationTimeUs, flags);
                    if (sendEOS) {
                        Log.i(getClass().getSimpleName(), "saw input EOS.");
                        inputEOS = true;
                    }
                    // Once copied into the codec's buffer, the array is handed back for reuse; the
                    // end-of-stream buffer has no chunk and triggers no callback.
                    if (cb != null && chunkBuf != null) {
                        cb.onReleaseBuffer(chunkBuf);
                    }
                    chunkBuf = null;
                }
                int outputBufIndex;
                // A zero timeout drains every output that is ready now, and returns to feeding
                // once the codec has none.
                while ((outputBufIndex = encoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        outputBuffers = encoder.getOutputBuffers();
                        Log.d(getClass().getSimpleName(), "encoder output buffers have changed.");
                    } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat opf = encoder.getOutputFormat();
                        immediateOutputFormat = opf;

                        Log.d(getClass().getSimpleName(), "encoder output format has changed to " + opf);
                    } else if (outputBufIndex < 0) {
                        Log.w(getClass().getSimpleName(), "unexpected result from encoder.dequeueOutputBuffer: " + outputBufIndex);
                    } else { // outputBufIndex>=0
                        ByteBuffer outBuf;
                        if (Build.VERSION.SDK_INT < 21) {
                            outBuf = outputBuffers[outputBufIndex];
                        } else {
                            outBuf = encoder.getOutputBuffer(outputBufIndex);
                        }
                        // Limits the buffer view to this packet, so the listener and the csd copy
                        // see only its bytes.
                        outBuf.position(info.offset);
                        outBuf.limit(info.offset + info.size);
                        // A config packet holds codec-specific data rather than audio, so it goes
                        // to onCodecConfig and not to onOutputEncodedData.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            Log.i(getClass().getSimpleName(), "BUFFER_FLAG_CODEC_CONFIG");
                            if (cb != null) {
                                if (immediateOutputFormat == null) {
                                    // Without a format reported by the codec, one is rebuilt from
                                    // the configured MIME, rate, channels and bit rate, with the
                                    // config bytes copied into csd-0.
                                    MediaFormat _outputFormat = MediaFormat.createAudioFormat(outputFormat.getString(MediaFormat.KEY_MIME), sampleRate, channelCount);
                                    int bps = outputFormat.getInteger(MediaFormat.KEY_BIT_RATE);
                                    _outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bps);
                                    byte[] head = new byte[info.size];
                                    outBuf.get(head, 0, head.length);
                                    ByteBuffer csd0 = ByteBuffer.wrap(head);
                                    _outputFormat.setByteBuffer("csd-0", csd0);

                                    cb.onCodecConfig(_outputFormat);
                                } else
                                    cb.onCodecConfig(immediateOutputFormat);

                            }
                            // Set even without a listener, so the fallback below cannot fire
                            // later.
                            gotConfig = true;
                        } else if (info.size > 0) {
                            // The empty end-of-stream buffer carries no audio and is not passed
                            // on. If data arrives before any config packet, the listener still gets
                            // onCodecConfig exactly once before the first data callback.
                            if (!gotConfig) {
                                gotConfig = true;
                                if (cb != null) {
                                    if (immediateOutputFormat == null) {
                                        MediaFormat _outputFormat = MediaFormat.createAudioFormat(outputFormat.getString(MediaFormat.KEY_MIME), sampleRate, channelCount);
                                        int bps = outputFormat.getInteger(MediaFormat.KEY_BIT_RATE);
                                        _outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bps);
                                        cb.onCodecConfig(_outputFormat);
                                    } else
                                        cb.onCodecConfig(immediateOutputFormat);

                                }
                            }

                            if (cb != null) {
                                // The buffer is released right after this call returns, so the
                                // listener must use or copy its bytes during the call.
                                cb.onOutputEncodedData(outBuf, info);
                            }
                        }

                        // Config and empty buffers are released too, so the codec does not run out
                        // of output buffers.
                        encoder.releaseOutputBuffer(outputBufIndex, false);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.i(getClass().getSimpleName(), "reached end of stream");
                            // Leaves the drain loop, and the outer loop ends as well.
                            outputEOS = true;
                            break; // out of while
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends the loop and the thread, which lets a waiting stop return.
                e.printStackTrace();
                break;
            }
        }
    }

    public int getFrameSize() {
        // Fixed at 1024; the constructor multiplies it by 16 to set the maximum input size.
        return 1024;
    }

    /**
     * 音频编码的回调接口
     */
    public interface OnMediaInfoListener {
        /**
         * 编码得到的数据
         */
        void onOutputEncodedData(ByteBuffer realData, MediaCodec.BufferInfo info);

        /**
         * 音频编码器配置信息
         */
        void onCodecConfig(MediaFormat outFormat);

        /**
         * 当一块内存被编码器使用完后调用此方法,传入回调函数的数据块,应该考虑循环使用来减少内存开销
         */
        void onReleaseBuffer(byte[] data);
    }

}
