package com.rentevio.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 录屏
 */
public final class ScreenRecorder implements ScreenStream.OnStreamListener {

    private static final String TAG = "ScreenRecorder";
    /**
     * Every setter below is refused while any client is registered; after the last client leaves,
     * internalStop resets all of these fields to the defaults declared here.
     */
    private static final int DEFAULT_FRAME_RATE = 60;
    private static final int DEFAULT_BIT_RATE = 0;// 0 - 自动
    private static ScreenRecorder screenRecorder;

    public static final String CODEC_H264 = ScreenStream.CODEC_H264;
    public static final String CODEC_H265 = ScreenStream.CODEC_H265;


    /**
     * Guarded by clientLock; stream callbacks iterate it under that lock only, while start/stop
     * hold both the class lock and clientLock.
     */
    private final List<Client> clients = new ArrayList<>(4);
    private final Object clientLock = new Object();

    private String codec = CODEC_H264;
    private boolean keepAspectRatio = false;
    private VideoSize size = VideoSize.Original;
    private ScreenStream screenStream;
    private MediaFormat format;
    private int frameRate = DEFAULT_FRAME_RATE;
    private int useBitRate = DEFAULT_BIT_RATE;
    private Orientation orientation = Orientation.Auto;
    private int displayRotation;

    private ScreenRecorder() {
    }

    /**
     * Double-checked creation; the field is not volatile, so only the synchronized block orders
     * the construction.
     */
    public static ScreenRecorder getInstance() {
        if (screenRecorder == null) {
            synchronized (ScreenRecorder.class) {
                if (screenRecorder == null) {
                    screenRecorder = new ScreenRecorder();
                }
            }
        }
        return screenRecorder;
    }

    /**
     * Reconfiguration only counts before the first client starts the stream, because internalStart
     * reads these fields once when it creates the ScreenStream.
     */
    public void setCodec(String codec) {
        synchronized (ScreenRecorder.class) {
            if (isActivated()) {
                Log.e(TAG, "只能在录屏服务运行之前设置视频编码");
            } else {
                this.codec = codec;
            }
        }
    }

    public void setVideoSize(VideoSize videoSize) {
        synchronized (ScreenRecorder.class) {
            if (isActivated()) {
                Log.e(TAG, "只能在录屏服务运行之前设置输出的视频大小");
            } else {
                this.size = videoSize;
            }
        }
    }

    public void setKeepAspectRatio(boolean keep) {
        synchronized (ScreenRecorder.class) {
            if (isActivated()) {
                Log.e(TAG, "只能在录屏服务运行之前设置参数");
            } else {
                this.keepAspectRatio = keep;
            }
        }
    }

    public void setFrameRate(int frameRate) {
        synchronized (ScreenRecorder.class) {
            if (isActivated()) {
                Log.e(TAG, "只能在录屏服务运行之前设置参数");
            } else {
                this.frameRate = frameRate;
            }
        }
    }

    public void setBitRate(int bitRate) {
        synchronized (ScreenRecorder.class) {
            if (isActivated()) {
                Log.e(TAG, "只能在录屏服务运行之前设置参数");
            } else {
                this.useBitRate = bitRate;
            }
        }
    }

    /**
     * 设置输出的视频的显示方向
     */
    public void setDisplayOrientation(Orientation displayOrientation) {
        synchronized (ScreenRecorder.class) {
            if (isActivated()) {
                Log.e(TAG, "只能在录屏服务运行之前设置输出的视频方向");
            } else {
                this.orientation = displayOrientation;
            }
        }
    }

    private void internalStart(Context context, MediaProjection mp) {
        // Only the first client builds the encoder; later clients just get a sync frame so they
        // can begin decoding from a key frame.
        if (screenStream == null) {// 添加第一个客户端时启动录屏
            int width, height;
            displayRotation = Utils.getDisplayRotation(context);
            // Registered once per stream and unregistered in internalStop with the stream's own
            // context, so the two calls must stay paired.
            context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
            final int BITRATE_4K = 2048000;
            // The bitrate passed here is always replaced below, either by the custom value or by
            // the computed one.
            screenStream = new ScreenStream(context, mp, codec, frameRate, BITRATE_4K, this);
            if (size == VideoSize.Standard_4K) {
                if (keepAspectRatio) {
                    screenStream.setMaxSize(3840, 2160);
                } else {
                    screenStream.setSize(3840, 2160);
                }
            } else if (size == VideoSize.Standard_1080P) {
                if (keepAspectRatio) {
                    screenStream.setMaxSize(1920, 1080);
                } else {
                    screenStream.setSize(1920, 1080);
                }
            } else if (size == VideoSize.Standard_720P) {
                if (keepAspectRatio) {
                    screenStream.setMaxSize(1280, 720);
                } else {
                    screenStream.setSize(1280, 720);
                }
            } else if (size == VideoSize.Standard_480P) {
                if (keepAspectRatio) {
                    screenStream.setMaxSize(854, 480);
                } else {
                    screenStream.setSize(854, 480);
                }
            } else if (size == VideoSize.Ext_1024x576) {
                if (keepAspectRatio) {
                    screenStream.setMaxSize(1024, 576);
                } else {
                    screenStream.setSize(1024, 576);
                }
            } else {// 原始大小
                // Original size takes the real display size and ignores keepAspectRatio.
                Point size = Utils.getDisplayRealSize(context);
                screenStream.setSize(size.x, size.y);
            }

            if (useBitRate > 0) { // 用户自定义码率
                screenStream.setBitrate(useBitRate);
            } else {// 自动计算码率
                // Auto bitrate is two bits per output pixel, rounded down to a multiple of 64000.
                // Example: 1280x720 gives 1843200, which becomes 1792000. Below about 32000 pixels
                // the result is 0, and ScreenStream.start then refuses to start.
                float kParam = 2;
                final int FRAME_GOP = 64000;
                // Read after setSize/setMaxSize so the computation uses the already chosen output
                // size, before orientation swaps width and height.
                width = getWidth();
                height = getHeight();
                int CUSTOM_BITRATE = Math.round(width * height * kParam);
                int KEY_BITRATE = (CUSTOM_BITRATE / FRAME_GOP) * FRAME_GOP;
                screenStream.setBitrate(KEY_BITRATE);// 向下取整到 64000 的倍数
            }

            // 设置视频的方向
            if (orientation == Orientation.Landscape) {
                screenStream.landscape();
            } else if (orientation == Orientation.Portrait) {
                screenStream.portrait();
            } else if (orientation == Orientation.Auto) {
                if (Utils.isPad(context)) {
                    screenStream.landscape();
                } else {
                    screenStream.portrait();
                }
            } else {
                // Sensor mode decides from the current width and height; landscape()/portrait()
                // also restart the encoder if one is running.
                updateScreenDisplayRotation();// 更新
            }

            screenStream.start();// 开始录屏
        } else {
            screenStream.requestSyncFrame();// 请求同步帧
        }
    }

    private void internalStop(boolean force) {
        if (screenStream != null) {
            Context context = screenStream.getContext();
            context.unregisterReceiver(receiver);
            screenStream.stop(force);// 停止录屏
            screenStream = null;
            // Options reset to their defaults, so the next session must set them again.
            size = VideoSize.Original;
            orientation = Orientation.Auto;
            keepAspectRatio = false;
            frameRate = DEFAULT_FRAME_RATE;
            useBitRate = DEFAULT_BIT_RATE;
            codec = CODEC_H264;
        }
    }

    /**
     * 屏幕发生旋转时，按当前屏幕的宽高更新输出的视频方向
     */
    private void updateScreenDisplayRotation() {
        Log.i(TAG, "当前屏幕旋转角度：" + (displayRotation * 90));
        // Only Sensor mode follows rotation; fixed and Auto orientations keep the size chosen at
        // start.
        if (screenStream != null && orientation == Orientation.Sensor) {
            Resources resources = screenStream.getContext().getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            boolean landscape = metrics.widthPixels > metrics.heightPixels;
            if (landscape) {
                screenStream.landscape();
            } else {
                screenStream.portrait();
            }
        }
    }

    public void start(Context context, MediaProjection mp, OnStreamListener listener) {
        synchronized (ScreenRecorder.class) {
            synchronized (clientLock) {
                // A listener is matched by identity; a second start with the same listener is
                // ignored and does not request a sync frame.
                for (Client client : clients) {
                    if (client.listener == listener) {
                        return;
                    }
                }
                clients.add(new Client(listener));
            }
            internalStart(context, mp);
        }
    }

    public void requestSyncFrame() {
        synchronized (ScreenRecorder.class) {
            if (screenStream != null) {
                screenStream.requestSyncFrame();
            }
        }
    }

    public void stop(OnStreamListener listener, boolean forceStop) {
        synchronized (ScreenRecorder.class) {
            synchronized (clientLock) {
                // Removal inside the loop is safe only because the loop breaks right after it.
                for (Client client : clients) {
                    if (client.listener == listener) {
                        clients.remove(client);
                        if (client.started) {
                            client.listener.onStreamStoped(this);
                            client.started = false;
                        }
                        break;
                    }
                }
            }

            // The stream stops only when the last client has left; forceStop also stops the
            // MediaProjection.
            if (clients.size() == 0) {
                internalStop(forceStop);
            }
        }
    }

    public void stop(OnStreamListener listener) {
        stop(listener, true);
    }

    public boolean isActivated() {
        synchronized (clientLock) {
            return clients.size() > 0;
        }
    }

    public boolean isActivated(OnStreamListener listener) {
        synchronized (clientLock) {
            for (Client client : clients) {
                if (client.listener == listener) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void onStreamStarted(final MediaFormat format) {
        Log.i(TAG, "------录屏开始------");
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        // The frame rate and bitrate keys may be absent from the encoder format; then the
        // configured frame rate and a bitrate of 0 are only logged.
        int frame = getFrameRate(), bitrate = 0;
        try {
            frame = format.getInteger(MediaFormat.KEY_FRAME_RATE);
            bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
        } catch (Exception ignore) {
        }
        Log.i(TAG, "视频分辨率" + width + "x" + height + ", " + frame + " fps, " + bitrate + " kbps");
        synchronized (clientLock) {
            // Cached so that clients joining later can receive onStreamStarted before their first
            // key frame.
            this.format = format;
            for (Client client : clients) {
                client.listener.onStreamStarted(this, format);
                client.started = true;
            }
        }
    }

    @Override
    public void onStreamConfigChanged(MediaFormat format) {
        Log.i(TAG, "录屏配置信息改变，视频分辨率" + format.getInteger(MediaFormat.KEY_WIDTH) + "x" + format.getInteger(MediaFormat.KEY_HEIGHT));
    }

    @Override
    public void onStreamData(byte[] buf, int offset, int length, long timeUs, int flags) {
        synchronized (clientLock) {
            for (Client client : clients) {
                if (client.started) {
                    client.listener.onStreamData(this, buf, offset, length, timeUs, flags);
                } else if (isKeyFrame(flags)) {
                    client.listener.onStreamStarted(this, format);
                    client.listener.onStreamData(this, buf, offset, length, timeUs, flags);
                    client.started = true;
                }
            }
        }
    }

    @Override
    public void onStreamStoped() {
        Log.i(TAG, "------录屏结束------");
        synchronized (clientLock) {
            format = null;
            for (Client client : clients) {
                if (client.started) {
                    client.listener.onStreamStoped(this);
                    client.started = false;
                }
            }
        }
    }

    /**
     * 拷贝关键帧的情况下，添加 SPS、PPS
     *
     * @param data   视频数据
     * @param offset 输入的数据偏移量
     * @param length 输入的数据长度
     * @param flags  帧类型
     * @param out    输出的缓冲区
     * @return 拷贝的数据的长度
     */
    public int copyWithHeader(final byte[] data, int offset, int length, int flags, byte[] out) {
        final byte[] header = getSPSPPS();
        // out must hold header.length + length bytes for key frames, and length bytes otherwise.
        if (header != null && isKeyFrame(flags)) {
            System.arraycopy(header, 0, out, 0, header.length);
            System.arraycopy(data, offset, out, header.length, length);
            return header.length + length;
        } else {
            System.arraycopy(data, offset, out, 0, length);
            return length;
        }
    }

    public String getCodec() {
        return screenStream.getCodec();
    }

    /**
     * 获取视频编码的 Header 部分（SPS、PPS）
     *
     * @return Header 部分
     */
    public byte[] getSPSPPS() {
        return screenStream.getSPSPPS();
    }

    public int getWidth() {
        return screenStream.getOutputWidth();
    }

    public int getHeight() {
        return screenStream.getOutputHeight();
    }

    public int getBitrate() {
        return screenStream.getBitrate();
    }

    public int getFrameRate() {
        return frameRate;
    }

    public static boolean isKeyFrame(int flags) {
        return (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME;
    }

    public enum VideoSize {
        Standard_480P,
        Standard_720P,
        Standard_1080P,
        Standard_4K,
        Original,
        Ext_1024x576
    }

    public enum Orientation {
        Auto,// 平板横屏，其他竖屏
        Sensor,// 根据屏幕当前的宽高选择视频方向
        Landscape,// 横屏
        Portrait// 竖屏
    }

    public interface OnStreamListener {
        void onStreamStarted(ScreenRecorder recorder, MediaFormat mf);

        void onStreamData(ScreenRecorder recorder, byte[] buf, int offset, int length, long timeUs, int flags);

        void onStreamStoped(ScreenRecorder recorder);
    }

    private static class Client {
        private OnStreamListener listener;
        private boolean started;

        Client(OnStreamListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Rotation is compared outside the class lock; only the orientation update itself is
     * synchronized.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
                final int rotation = Utils.getDisplayRotation(context);
                if (rotation != displayRotation) {
                    displayRotation = rotation;
                    synchronized (ScreenRecorder.class) {
                        updateScreenDisplayRotation();
                    }
                }
            }
        }
    };
}
