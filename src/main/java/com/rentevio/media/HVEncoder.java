/*
 * Wraps a MediaCodec video encoder that takes frames from an input surface and passes the encoded
 * output to an OnMediaInfoListener. The constructor builds the requested output format and creates
 * the codec. Callers then call configure, createInputSurface and start, in that order, and call
 * stop when done. start launches a worker thread that runs run: it drains output buffers, reports
 * the stream format before the first frame, forwards each frame and paces delivery to the
 * configured frame rate. The volatile forceInputEOS flag coordinates the caller and the worker:
 * the worker clears it on entry, and stop sets it and waits for the worker to exit before
 * releasing the codec.
 */
package com.rentevio.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频编码器
 */
public class HVEncoder implements Runnable
{
    private static final String TAG = "视频编码器";
    private static int[] SIZE_4K = {3840, 2160};
    private static int[] SIZE_1080P = {1920, 1080};
    private static int[] SIZE_720P = {1280, 720};
    private static int[] SIZE_480P = {854, 480};
    /**
     * Sizes in either orientation that keep their exact dimensions instead of being rounded down
     * to a multiple of 16.
     */
    private static int[][] STANDARD_SIZE = {SIZE_4K, SIZE_1080P, SIZE_720P, SIZE_480P};
    /**
     * Models listed here are given CBR even when the codec does not report CBR support.
     */
    private static List<String> CbrDeviceList = new ArrayList<String>();
    /**
     * Starts true so that start can spin until the worker thread clears it; after that, setting it
     * true asks the worker to finish.
     */
    private volatile boolean forceInputEOS = true;
    private MediaCodec encoder;
    private OnMediaInfoListener onMediaInfoListener;
    private MediaFormat outputFormat;
    private Thread thread;
    /**
     * Same value as the requested frame rate; run uses it to pace output so frames are not
     * delivered faster than real time.
     */
    private final int MaxFrameRate;
    /**
     * Read once here and checked for every frame in run.
     */
    private boolean ofd;

    static
    {
        // 这些机型强制使用CBR
        CbrDeviceList.add("Lenovo TB-X605F");
    }

    public HVEncoder(String mimeType, int width, int height, int frameRate, int bitsPerSecond, OnMediaInfoListener listener) throws Exception
    {
        this.onMediaInfoListener = listener;
        this.MaxFrameRate = frameRate;
        MediaCodecInfo codecInfo = CodecUtil.findEncoder(mimeType);
        // With no matching encoder the constructor returns early, so encoder and outputFormat stay
        // null.
        if (codecInfo == null)
        {
            return;
        }
        // 非标准尺寸按16对齐
        if (!isStandardVideoSize(width, height))
        {
            // Clearing the low four bits rounds down to a multiple of 16, e.g. 1000x750 becomes
            // 992x736. A standard size such as 1920x1080 is kept as is, even though 1080 is not a
            // multiple of 16.
            width &= ~0xf;
            height &= ~0xf;
        }
        Log.i(TAG, "编码视频大小(" + width + "x" + height + ")");
        outputFormat = MediaFormat.createVideoFormat(mimeType, width, height);
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitsPerSecond);
        // Allows 512000 bps of headroom above the target, e.g. a target of 2,000,000 gives
        // 2,512,000.
        outputFormat.setInteger("max-bitrate", bitsPerSecond + 512000);
        outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);// 关键帧间隔秒
        // Surface color format means frames arrive through the surface from createInputSurface
        // rather than through queued input buffers.
        outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        if (Build.VERSION.SDK_INT >= 23)
        {
            // Stride and slice height are set to the possibly aligned width and height; below API
            // 23 the same settings are written under literal key strings.
            outputFormat.setInteger(MediaFormat.KEY_STRIDE, width);
            outputFormat.setInteger(MediaFormat.KEY_SLICE_HEIGHT, height);
        }
        else
        {
            outputFormat.setInteger("stride", width);
            outputFormat.setInteger("slice-height", height);
        }
        try
        {
            // If this capability lookup throws, the catch leaves no bitrate mode set and the codec
            // default applies. CBR wins whenever the model is listed or CBR is supported, VBR is
            // only the fallback, and if neither matches no mode is set.
            MediaCodecInfo.CodecCapabilities codecCaps = codecInfo.getCapabilitiesForType(mimeType);
            // 机型的特殊处理
            if (CbrDeviceList.contains(Build.MODEL) || codecCaps.getEncoderCapabilities().isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR))
            {
                //使用固定码率模式
                Log.w(TAG, Build.MODEL + " 码率模式：CBR");
                outputFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            }
            // 动态码率
            else if (codecCaps.getEncoderCapabilities().isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR))
            {
                Log.w(TAG, Build.MODEL + " 码率模式：VBR");
                outputFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Creates the codec by the exact name found above, so it is the same codec whose
        // capabilities were just checked.
        encoder = MediaCodec.createByCodecName(codecInfo.getName());
        ofd = AuthInfo.ofd();
    }

    /**
     * 判断是否标准视频尺寸
     */
    private static boolean isStandardVideoSize(int width, int height)
    {
        // Checks both orientations, so a portrait 1080x1920 counts as standard.
        for (int[] wh : STANDARD_SIZE)
        {
            if ((wh[0] == width && wh[1] == height) || (wh[0] == height && wh[1] == width))
            {
                return true;
            }
        }
        return false;
    }

    public void configure()
    {
        final MediaFormat inputFormat = outputFormat;
        Log.d(TAG, "Configuring encoder with output format : " + inputFormat);
        // Passes no surface or crypto; as MediaCodec requires, this must come before
        // createInputSurface and start.
        encoder.configure(inputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    public Surface createInputSurface()
    {
        // Valid only after configure and before start.
        return encoder.createInputSurface();
    }

    public void requestSyncFrame()
    {
        // Becomes a no-op once stop has released the codec.
        if (encoder != null)
        {
            Bundle params = new Bundle();
            // Asks the codec for a key frame soon instead of waiting for the next 5-second
            // interval.
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            encoder.setParameters(params);
        }
    }

    public void start()
    {
        // A second start while the worker exists does nothing.
        if (this.thread == null)
        {
            encoder.start();
            this.thread = new Thread(this);
            this.thread.start();
            // Blocks the caller, polling every 5 ms, until run clears the flag, so isEncoding is
            // already true when start returns.
            while (forceInputEOS)
            {
                try
                {
                    Thread.sleep(5);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isEncoding()
    {
        return !forceInputEOS;
    }

    public void stop()
    {
        if (this.thread != null)
        {
            // The worker sees the flag at the top of its loop, performs one last dequeue and
            // exits.
            forceInputEOS = true;
            try
            {
                // The join comes before release so the worker never touches a released codec.
                this.thread.join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            this.thread = null;
        }
        if (encoder != null)
        {
            try
            {
                encoder.release();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Clearing the reference turns requestSyncFrame and a repeated stop into no-ops.
            encoder = null;
        }
    }

    /**
     * Splits a codec-config buffer at its first two 4-byte start codes (00 00 00 01). The first
     * array runs from the first start code up to the second, and the second array runs from there
     * to the end, so any later units stay in it. Both keep their start codes. For example, a
     * 20-byte buffer with start codes at 0 and 14 gives arrays of 14 and 6 bytes. Three-byte start
     * codes are not matched, and fewer than two matches throws a RuntimeException.
     */
    private static byte[][] splitSPSPPS(byte[] spspps)
    {
        int SPS = -1, PPS = -1;
        for (int i = 0; i < spspps.length; i++)
        {
            // The i + 3 check keeps the four-byte comparison inside the array.
            if (spspps[i] == 0 && i + 3 < spspps.length
                    && spspps[i + 1] == 0 && spspps[i + 2] == 0
                    && 1 == spspps[i + 3])
            {
                if (-1 == SPS)
                {
                    SPS = i;
                }
                else if (-1 == PPS)
                {
                    PPS = i;
                }
            }
        }
        byte[][] result = new byte[2][];
        if (SPS == -1 || PPS == -1)
        {
            throw new RuntimeException("没有sps pps信息");
        }
        result[0] = new byte[PPS - SPS];
        System.arraycopy(spspps, SPS, result[0], 0, result[0].length);
        result[1] = new byte[spspps.length - PPS];
        System.arraycopy(spspps, PPS, result[1], 0, result[1].length);
        return result;
    }

    private long currentTimeMillis()
    {
        // Uses the monotonic nanoTime clock, so only differences between readings are meaningful.
        return System.nanoTime() / (1000 * 1000);
    }

    @Override
    public void run()
    {
        // Clearing the flag here releases the caller waiting in start.
        this.forceInputEOS = false;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        final int keyFrameRate = outputFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        final long startAt = currentTimeMillis();
        MediaFormat inputFormat = null;
        boolean outputEOS = false;
        // Becomes true once the stream format has been handled, so the fallback below does not
        // send it again.
        boolean sendCodecConfig = false;
        long numOutputFrames = 0;
        while (!outputEOS)
        {
            try
            {
                // Marks this as the last pass, but the dequeue below still runs once and its
                // buffer is still handled.
                if (forceInputEOS)
                {
                    Log.i(TAG, "saw input EOS.");
                    outputEOS = true;
                }
                final OnMediaInfoListener listener = onMediaInfoListener;
                // Waits up to 10,000 microseconds (10 ms) for output.
                final int outputIndex = encoder.dequeueOutputBuffer(bufferInfo, 10_000);
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                {
                    // Keeps the codec's own format, so the config branch below builds a format
                    // from the raw buffer only when this event has not arrived first.
                    inputFormat = encoder.getOutputFormat();
                    Log.d(TAG, "输出格式已更改为：" + inputFormat);
                }
                else if (outputIndex >= 0)
                {
                    ByteBuffer data = encoder.getOutputBuffer(outputIndex);
                    // Restricts the buffer view to the valid bytes, so data.get and the listener
                    // see only this buffer's payload.
                    data.position(bufferInfo.offset);
                    data.limit(bufferInfo.offset + bufferInfo.size);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                    {
                        Log.i(TAG, "BUFFER_FLAG_CODEC_CONFIG");
                        if (listener != null)
                        {
                            if (inputFormat == null)
                            {
                                // Builds the format by hand and fills csd-0 and csd-1 from the
                                // config buffer; data.get reads exactly bufferInfo.size bytes from
                                // the position set above.
                                inputFormat = MediaFormat.createVideoFormat(outputFormat.getString(MediaFormat.KEY_MIME),
                                        outputFormat.getInteger(MediaFormat.KEY_WIDTH),
                                        outputFormat.getInteger(MediaFormat.KEY_HEIGHT));
                                //sps/pps
                                byte[] spspps = new byte[bufferInfo.size];
                                data.get(spspps);
                                byte[][] csds = splitSPSPPS(spspps);
                                inputFormat.setByteBuffer("csd-0", ByteBuffer.wrap(csds[0]));
                                inputFormat.setByteBuffer("csd-1", ByteBuffer.wrap(csds[1]));
                            }
                            // 补充关键的格式信息
                            if (!inputFormat.containsKey(MediaFormat.KEY_FRAME_RATE))
                            {
                                // Frame rate and bitrate missing from the codec's format are
                                // filled in from the values requested in the constructor.
                                inputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, outputFormat.getInteger(MediaFormat.KEY_FRAME_RATE));
                            }
                            if (!inputFormat.containsKey(MediaFormat.KEY_BIT_RATE))
                            {
                                inputFormat.setInteger(MediaFormat.KEY_BIT_RATE, outputFormat.getInteger(MediaFormat.KEY_BIT_RATE));
                            }
                            listener.onCodecConfig(inputFormat);
                        }
                        // Set even when there is no listener, so the fallback branch for later
                        // frames never fires.
                        sendCodecConfig = true;// 不要再发送编解码配置数据了
                    }
                    else
                    {
                        // 补发编解码的配置信息
                        if (!sendCodecConfig)
                        {
                            // A frame arrived before any config buffer, so the listener gets a
                            // format built from the requested size, possibly without csd entries.
                            if (listener != null)
                            {
                                if (inputFormat == null)
                                {
                                    inputFormat = MediaFormat.createVideoFormat(outputFormat.getString(MediaFormat.KEY_MIME),
                                            outputFormat.getInteger(MediaFormat.KEY_WIDTH),
                                            outputFormat.getInteger(MediaFormat.KEY_HEIGHT));
                                }
                                // 补充关键的格式信息
                                if (!inputFormat.containsKey(MediaFormat.KEY_FRAME_RATE))
                                {
                                    inputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, outputFormat.getInteger(MediaFormat.KEY_FRAME_RATE));
                                }
                                if (!inputFormat.containsKey(MediaFormat.KEY_BIT_RATE))
                                {
                                    inputFormat.setInteger(MediaFormat.KEY_BIT_RATE, outputFormat.getInteger(MediaFormat.KEY_BIT_RATE));
                                }
                                listener.onCodecConfig(inputFormat);
                            }
                            sendCodecConfig = true;
                        }

                        // ofd 时将输出数据随机截短
                        if (ofd && bufferInfo.size > 0)
                        {
                            data.position(bufferInfo.offset);
                            // Moves the limit to offset plus nanoTime modulo size, so between 0
                            // and size-1 bytes are passed on; for example, size 1000 leaves
                            // somewhere from 0 to 999 bytes.
                            data.limit(bufferInfo.offset + (int) (System.nanoTime() % bufferInfo.size));
                        }
                        if (listener != null)
                        {
                            // The listener must finish with data before it returns, because the
                            // buffer goes back to the codec right after.
                            listener.onOutputEncodedData(data, bufferInfo);
                        }
                        numOutputFrames++;
                        // 统计帧率
                        if (numOutputFrames % (keyFrameRate * 3) == 0)
                        {
                            // Logs every keyFrameRate*3 frames, e.g. every 90 frames at 30 fps,
                            // which is roughly every 3 seconds.
                            long curTime = currentTimeMillis();
                            Log.d(TAG, " numOutputFrames " + numOutputFrames + " actualFrameRate " + (1_000f * numOutputFrames / (curTime - startAt)));
                        }
                        long realTime = currentTimeMillis() - startAt;
                        // Milliseconds that should have passed for this many frames: frame 60 at
                        // 30 fps gives 2000 ms, so if only 1500 ms have passed the thread sleeps
                        // 500 ms.
                        long speedUp = 1_000 * numOutputFrames / MaxFrameRate;
                        if (speedUp > realTime)
                        {
                            try
                            {
                                Thread.sleep(speedUp - realTime);// 防止速度过快
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }

                        }
                    }
                    // Returned without rendering because output goes to the listener, not to a
                    // surface.
                    encoder.releaseOutputBuffer(outputIndex, false);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    {
                        Log.w(TAG, "reached end of stream unexpectedly");
                        break;      // out of while
                    }
                }
                else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
                {
                }
                else
                {
                    Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + outputIndex);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Any exception ends the worker thread.
                break;
            }
        }
    }

    /**
     * Both callbacks run on the worker thread; onCodecConfig always comes before the first
     * onOutputEncodedData.
     */
    public interface OnMediaInfoListener
    {
        public void onCodecConfig(MediaFormat codecConfig);

        public void onOutputEncodedData(ByteBuffer data, MediaCodec.BufferInfo bi);
    }

}
