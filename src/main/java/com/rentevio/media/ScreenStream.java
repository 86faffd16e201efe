package com.rentevio.media;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

final class ScreenStream implements HVEncoder.OnMediaInfoListener {

    private static final String TAG = "ScreenStream";

    static final String CODEC_H264 = "video/avc";
    static final String CODEC_H265 = "video/hevc";

    private final AtomicBoolean streaming = new AtomicBoolean(false);

    /**
     * Used as the virtual display density and in its name; it is 1 if the window service is
     * unavailable.
     */
    private final int displayDpi;// 屏幕密度
    private int outputWidth;
    private int outputHeight;
    private int bitrate;// 比特率
    private int frameRate;// 帧率
    private String codec;
    private Context context;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private HVEncoder encoder;
    private byte[] spspps;
    private byte[] tmpBuffer;
    private OnStreamListener listener;

    ScreenStream(Context context, MediaProjection mp, String codec, int frameRate, int bitrate, OnStreamListener listener) {
        this.context = context;
        this.codec = codec;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
        this.mediaProjection = mp;
        this.listener = listener;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);
            this.displayDpi = metrics.densityDpi;
        } else {
            this.displayDpi = 1;
        }
    }

    Context getContext() {
        return context;
    }

    void setMaxSize(int maxWidth, int maxHeight) {
        Point size = Utils.getDisplayRealSize(context);
        int width = Math.min(maxWidth, size.x);
        // The height follows the display's aspect ratio, rounded down by subtracting 0.5 before
        // rounding. Example: 1920 wide on a 2400x1080 screen gives 864.
        int height = Math.round((((float) width) * size.y / size.x) - 0.5f);
        // If the height still exceeds the limit, the height is fixed first and the width is
        // derived from it instead.
        if (width > maxWidth || height > maxHeight) {
            height = Math.min(maxHeight, size.y);
            width = Math.round((((float) height) * size.x / size.y) - 0.5f);
            // Dimensions are forced to even values, as encoders usually require.
            width &= ~0x01;
            height &= ~0x01;
            outputWidth = width;
            outputHeight = height;
        } else {
            width &= ~0x01;
            height &= ~0x01;
            outputWidth = width;
            outputHeight = height;
        }
        Log.i(TAG, String.format("Video size：(%d, %d)", outputWidth, outputHeight));
    }

    void setSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
        Log.i(TAG, String.format("Video size：(%d, %d)", outputWidth, outputHeight));
    }

    void landscape() {
        int width = outputWidth;
        int height = outputHeight;
        outputWidth = Math.max(width, height);
        outputHeight = Math.min(width, height);
        Log.i(TAG, "横向输出：" + outputWidth + "x" + outputHeight);
        // Swapping width and height only takes effect by restarting, and only when a virtual
        // display already exists.
        internalRestart();
    }

    void portrait() {
        int width = outputWidth;
        int height = outputHeight;
        outputWidth = Math.min(width, height);
        outputHeight = Math.max(width, height);
        Log.i(TAG, "纵向输出：" + outputWidth + "x" + outputHeight);
        internalRestart();
    }

    void setBitrate(int bitrate) {
        this.bitrate = bitrate;
        Log.i(TAG, "BitRate = " + bitrate + "kb/s");
    }

    int getBitrate() {
        return bitrate;
    }

    int getOutputWidth() {
        return outputWidth;
    }

    int getOutputHeight() {
        return outputHeight;
    }

    byte[] getSPSPPS() {
        return spspps;
    }

    String getCodec() {
        return codec;
    }

    @Override
    public void onCodecConfig(MediaFormat format) {
        spspps = copySPSPPS(format);
        // The first codec config reports stream start; later ones, such as after a restart, report
        // a config change only.
        boolean started = streaming.getAndSet(true);
        if (started) {
            if (listener != null) {
                listener.onStreamConfigChanged(format);
            }
        } else {
            if (listener != null) {
                listener.onStreamStarted(format);
            }
        }
    }

    @Override
    public void onOutputEncodedData(ByteBuffer buf, MediaCodec.BufferInfo info) {
        if (listener != null) {
            byte[] bs;
            int len = buf.remaining();
            // A single buffer is reused and grown when needed; listeners must copy the data before
            // returning if they keep it.
            if (tmpBuffer == null || tmpBuffer.length < len) {
                bs = new byte[len];
                tmpBuffer = bs;
            } else {
                bs = tmpBuffer;
            }
            buf.get(bs, 0, buf.remaining());
            listener.onStreamData(bs, 0, len, info.presentationTimeUs, info.flags);
        }
    }

    final synchronized void requestSyncFrame() {
        try {
            encoder.requestSyncFrame();
        } catch (Exception e) {
            Log.e(TAG, "请求同步关键帧出错");
            e.printStackTrace();
        }
    }

    public final synchronized void start() {
        // Any zero parameter makes start return without running, and no callbacks follow.
        if (outputWidth <= 0 || outputHeight <= 0 || frameRate <= 0 || bitrate <= 0) {
            Log.e(TAG, "无效的参数！");
            return;
        }
        internalStart();
    }

    public final synchronized void stop(boolean force) {
        internalStop(force);
        boolean started = streaming.getAndSet(false);
        if (started) {
            tmpBuffer = null;
            spspps = null;
            if (listener != null) {
                listener.onStreamStoped();
            }
        }
        mediaProjection = null;
        listener = null;
    }

    private synchronized void internalRestart() {
        if (virtualDisplay != null) {
            // Not forced, so the MediaProjection stays alive and can back the new virtual display.
            internalStop(false);
            internalStart();
        }
    }

    private void internalStart() {
        try {
            encoder = new HVEncoder(codec, outputWidth, outputHeight, frameRate, bitrate, ScreenStream.this);
            encoder.configure();
            Surface inputSurface = encoder.createInputSurface();
            int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
            virtualDisplay = mediaProjection.createVirtualDisplay("rentevio-display-" + displayDpi, outputWidth, outputHeight, displayDpi, flags, inputSurface, null, null);
            encoder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // What was made before the failure is released, the projection kept.
            internalStop(false);
        }
    }

    private void internalStop(boolean force) {
        if (encoder != null) {
            encoder.stop();
            encoder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        // Projection is stopped only when forced, so it can be reused.
        if (mediaProjection != null && force) {
            mediaProjection.stop();
        }
    }

    private static byte[] copySPSPPS(MediaFormat fmt) {
        ByteBuffer sps = null;
        ByteBuffer pps = null;
        int len = 0;
        if (fmt.containsKey("csd-0")) {
            sps = fmt.getByteBuffer("csd-0");
            len += sps.remaining();
        }
        if (fmt.containsKey("csd-1")) {
            pps = fmt.getByteBuffer("csd-1");
            len += pps.remaining();
        }
        if (len > 0) {
            int idx = 0;
            byte[] bs = new byte[len];
            if (sps != null) {
                int r = sps.remaining();
                // Relies on array-backed buffers from csd-0/csd-1; SPS is followed directly by
                // PPS, with no separator added.
                System.arraycopy(sps.array(), sps.position(), bs, idx, r);
                idx += r;
            }
            if (pps != null) {
                int r = pps.remaining();
                System.arraycopy(pps.array(), pps.position(), bs, idx, r);
            }
            return bs;
        }
        return null;
    }

    interface OnStreamListener {
        void onStreamStarted(MediaFormat mf);

        void onStreamConfigChanged(MediaFormat mf);

        void onStreamData(byte[] buf, int offset, int length, long timeUs, int flags);

        void onStreamStoped();
    }
}
