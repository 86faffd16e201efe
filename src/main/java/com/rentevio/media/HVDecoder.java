/*
 * Decodes compressed video with a MediaCodec whose output is rendered onto the Surface given at
 * construction. The decoder is chosen for the MIME type through CodecUtil, falling back to the
 * platform's default decoder for that type. After start, a caller feeds compressed samples with
 * feedBuffer and polls decodeVideo for output. Each non-negative index that decodeVideo returns is
 * passed to render, which shows that frame on the surface. stop releases the codec.
 */
package com.rentevio.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * 视频解码器
 */
public class HVDecoder {

    /**
     * Returned by decodeVideo once an output carries the end-of-stream flag.
     */
    public static final int DECODE_OVER = -1000;
    private static final String TAG = "视频解码器";

    private MediaFormat mediaFormat;
    private MediaCodec decoder;
    /**
     * Created on the first decodeVideo call and reused after that.
     */
    private MediaCodec.BufferInfo info;
    private boolean ofd;
    /**
     * Timestamp of the most recently queued input sample, not of the last frame shown.
     */
    private long currentPositionUs;
    private long durationUs;

    /**
     * 构造函数
     */
    public HVDecoder(MediaFormat mediaFormat, Surface surface) throws Exception {
        this.mediaFormat = mediaFormat;
        // Duration stays 0 when the track has none.
        if (mediaFormat.containsKey("durationUs")) {
            this.durationUs = mediaFormat.getLong("durationUs");
        }
        String mime = this.mediaFormat.getString(MediaFormat.KEY_MIME);
        MediaCodecInfo codecInfo = CodecUtil.findDecoder(mime);
        // Falls back to createDecoderByType when CodecUtil finds no decoder; either way the codec
        // renders to the given surface.
        if (codecInfo != null) {
            decoder = MediaCodec.createByCodecName(codecInfo.getName());
            decoder.configure(this.mediaFormat, surface, null, 0);
        } else {
            decoder = MediaCodec.createDecoderByType(mime);
            decoder.configure(this.mediaFormat, surface, null, 0);
        }
        ofd = AuthInfo.ofd();
    }

    public MediaFormat getMediaFormat() {
        return mediaFormat;
    }

    /**
     * 获取视频宽度(单位:像素)
     */
    public int getVideoWidth() {
        // Reads the track format until decodeVideo replaces it with the codec's output format.
        return mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
    }

    /**
     * 获取视频高度(单位:像素)
     */
    public int getVideoHeight() {
        return mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
    }

    /**
     * 获取视频帧率
     */
    public float getFrameRate() {
        float frameRate = 0;
        if (mediaFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            try {
                // getFloat throws when the value is stored as an integer, so the integer form is
                // read instead; 0 is returned when there is no frame rate.
                frameRate = mediaFormat.getFloat(MediaFormat.KEY_FRAME_RATE);
            } catch (Exception e) {
                frameRate = mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
            }
        }
        return frameRate;
    }

    /**
     * 获取媒体总时长
     */
    public long getDurationUs() {
        return durationUs;
    }

    /**
     * 当前位置, 单位：微秒
     *
     * @return 微秒
     */
    public long getCurrentPositionUs() {
        return currentPositionUs;
    }

    /**
     * 启动解码器
     */
    public void start() {
        decoder.start();
    }

    /**
     * 填充编码过的视频数据
     */
    public int feedBuffer(byte[] buf, int offset, int size, long timestampUs) {
        // A zero timeout returns at once; 0 is returned when no buffer is free, and the caller
        // must offer the same sample again.
        int inputBufIndex = decoder.dequeueInputBuffer(0); // 从可用状态的输入缓存区队列里取出缓存索引值
        if (inputBufIndex >= 0) {
            // A negative size queues an empty END_OF_STREAM buffer and returns -1.
            if (size < 0) {
                decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM); // 结束输入
                return -1;
            }
            if (ofd && size > 0) {
                // 随机截断帧数据
                size = (int) (System.nanoTime() % size);
            }
            // getInputBuffer by index needs API level 21 or higher.
            ByteBuffer inputBuffer = decoder.getInputBuffer(inputBufIndex);
            inputBuffer.clear();
            inputBuffer.put(buf, offset, size);
            inputBuffer.flip();
            // 将media sample放入到MediaCodec的输入队列
            decoder.queueInputBuffer(inputBufIndex, 0, size, timestampUs, 0);
            currentPositionUs = timestampUs;
            return size;
        }
        return 0;
    }

    /**
     * 解码视频
     *
     * @return 返回 {@link #DECODE_OVER} 表示解码完毕
     */
    public int decodeVideo() {
        if (info == null) {
            info = new MediaCodec.BufferInfo();
        }
        // Waits up to 10 ms; the result is a buffer index for render or a MediaCodec INFO_ code.
        int outputBufIndex = decoder.dequeueOutputBuffer(info, 10000);// 从输出队列取出一个缓存索引
        if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // Replacing mediaFormat makes getVideoWidth and getVideoHeight report the codec's
            // output format from now on.
            mediaFormat = decoder.getOutputFormat();
            Log.d(TAG, "输出格式已更改为：" + mediaFormat);
        }
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) { // 读完了,所有的帧都渲染了,我们就可以停止播放
            Log.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
            return DECODE_OVER;
        }
        return outputBufIndex;
    }

    /**
     * 渲染视频帧
     */
    public void render(int outputBufIndex) {
        // Passing true sends the frame to the surface; each index from decodeVideo should come
        // here once to give its buffer back to the codec.
        decoder.releaseOutputBuffer(outputBufIndex, true); // 让缓存在Surface上显示
    }

    /**
     * 停止解码器
     */
    public void stop() {
        // A released codec cannot be started again, so this object is not reusable after stop.
        decoder.release();
        currentPositionUs = 0;
        durationUs = 0;
    }

}
