/*
 * Streams either the device screen or a camera feed to the current connection as live video
 * messages, and the two modes exclude each other because starting one stops the other. Screen
 * casting asks the connection for a MediaProjection and runs a ScreenStream around the shared
 * ScreenRecorder, with optional playback-audio capture. Camera live wraps the caller's
 * SurfaceTexture in a CameraRecord. A non-null screenStream or cameraRecord marks a mode as
 * active. The 1080P choice comes from an encoder probe that runs once in the background on first
 * setup and is saved in shared preferences. A force-stop message, going offline or teardown stops
 * both modes, and each start or stop sends an intent broadcast and tells the listener.
 */
package com.rentevio.ik.compat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Surface;

import com.android.grafika.CameraRecord;
import com.rentevio.ik.msg.MsgAudioPlayData;
import com.rentevio.ik.msg.MsgAudioPlayStart;
import com.rentevio.ik.msg.MsgAudioPlayStop;
import com.rentevio.ik.msg.MsgForceStopAllMedia;
import com.rentevio.ik.msg.MsgLiveClose;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.rentevio.media.AudioRecorder;
import com.rentevio.media.HVEncoder;
import com.rentevio.media.ScreenRecorder;
import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.miracast.MiracastAnim;

/**
 * 【媒体直播】
 * <p>
 * 截屏直播、摄像头直播
 * <p>
 * <b>结束关闭事件：</b>
 * <ul>
 *     <li>投屏结束后发送 com.rentevio.ik.compat.Action.MiracastClosed 广播，
 * 摄像头直播结束后发送 com.rentevio.ik.compat.Action.CameraLiveClosed 广播。</li>
 * </ul>
 * <p>
 * <b>启动直播事件：</b>
 * <ul>
 *     <li>{@link #startMiracast()} 开始后发送 com.rentevio.ik.compat.Action.MiracastOpened 广播，
 * {@link #startCameraLive(SurfaceTexture, int, int)} 开始后发送 com.rentevio.ik.compat.Action.CameraLiveOpened 广播。</li>
 * </ul>
 */
@SuppressWarnings("ConstantConditions")
final class MediaLiveStudio extends EventHandler implements IMediaLive {
    /**
     * Preference key for the probe result; until the probe has written it, isSupportFHD reads it
     * as false, so casting uses 720P.
     */
    private final static String KEY_SUPPORT_1080P = "encoder_support_1080p";

    private static final String TAG = "媒体直播";
    private SharedPreferences sp;
    private OnMiracastStateListener miracastStateListener;
    private OnCameraLiveStateListener cameraLiveStateListener;

    /// 是否支持1080P投屏
    private boolean isSupportFHD() {
        // Also false before onSetup has loaded sp.
        return sp != null && sp.getBoolean(KEY_SUPPORT_1080P, false);
    }

    @Override
    protected void onSetup(Context context) {
        super.onSetup(context);
        // The sp check means the prefs are loaded and the probe is launched only on the first
        // setup.
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
            // The probe runs only if the key was never written; a stored false is kept and the
            // probe is not retried.
            if (!sp.contains(KEY_SUPPORT_1080P)) {
                asyncDetectEncoderCapabilities();
            }
        }
    }

    private void asyncDetectEncoderCapabilities() {
        // 检测硬件编码器是否支持1080P，并保存检测结果
        new Thread() {
            @Override
            public void run() {
                HVEncoder encoder = null;
                boolean supported = false;
                try {
                    encoder = new HVEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080, 30, 1920 * 1080 * 2, null);
                    encoder.configure();
                    encoder.createInputSurface();
                    encoder.start();
                    supported = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (encoder != null) {
                        encoder.stop();
                    }
                    // Stored with apply, so later launches find the key and skip the probe.
                    sp.edit().putBoolean(KEY_SUPPORT_1080P, supported).apply();
                }
            }
        }.start();
    }

    @Override
    public boolean onHandleMessage(Context context, IConnection connection, Msg msg) {
        if (msg instanceof MsgForceStopAllMedia) {
            // Stops both modes through runOnUiThread; each stop does nothing when its mode is not
            // running.
            runOnUiThread(() -> {
                stopMiracast();
                stopCameraLive();
            });
        }
        return false;
    }

    @Override
    public void offline(Context context, IConnection connection) {
        super.offline(context, connection);
        // Both stops are guarded, so calling them when nothing is live is harmless.
        stopCameraLive();
        stopMiracast();
    }

    @Override
    protected void onTeardown() {
        stopCameraLive();
        stopMiracast();
        super.onTeardown();
    }


    /// 设置投屏状态监听器
    @Override
    public void setMiracastStateListener(OnMiracastStateListener listener) {
        miracastStateListener = listener;
    }

    @Override
    public boolean isMiracastActivated() {
        return screenStream != null;
    }

    @Override
    public void startMiracast() {
        // Asks the connection for a MediaProjection; the callback continues in startMiracast(mp).
        // Nothing happens without a connection.
        IConnectionExt conn = getConnection();
        if (conn != null) {
            conn.requestMediaProjection((con, mp) -> startMiracast(mp));
        }
    }

    @Override
    public void startMiracast(MediaProjection mp) {
        // Camera live is stopped first, so camera and screen never stream at the same time; this
        // also releases the camera Surface.
        stopCameraLive();

        Context context = getContext();
        IConnectionExt conn = getConnection();
        // A second call while casting does nothing, because screenStream is already set.
        if (context != null && conn != null && screenStream == null) {
            ScreenRecorder.VideoSize videoSize;
            // A stored probe result of true gives Standard_1080P; false, or a probe not yet done,
            // gives Standard_720P.
            if (isSupportFHD()) {
                videoSize = ScreenRecorder.VideoSize.Standard_1080P;
                Log.i(TAG, "投屏（1080P）");
            } else {
                videoSize = ScreenRecorder.VideoSize.Standard_720P;
                Log.i(TAG, "投屏（720P）");
            }
            screenStream = new ScreenStream(context, conn);
            screenStream.start(mp, videoSize);
            // The broadcast and listener run only after the stream has been started.
            runOnUiThread(() -> {
                context.sendBroadcast(new Intent("com.rentevio.ik.compat.Action.MiracastOpened"));
                if (miracastStateListener != null) {
                    miracastStateListener.onMiracastStarted();
                }
            });
        }
    }

    private ScreenStream screenStream;// 投屏推流
    /**
     * One casting session: it starts the shared ScreenRecorder with itself as listener and
     * forwards encoded video as MsgLiveOpen, MsgLiveData and MsgLiveClose. Where allowed it also
     * captures playback audio, sends it as MsgAudioPlay messages and lowers the local music
     * volume.
     */
    static final class ScreenStream implements ScreenRecorder.OnStreamListener {
        private final IConnectionExt connection;// 连接服务器
        final MiracastAnim miracastAnim;
        /**
         * Reused across packets and reallocated only when a packet needs more room.
         */
        private byte[] streamBuffer;// 流数据缓冲区
        private AudioRecorder.OnStreamListener audioStreamListener;// 音频流监听器
        /**
         * Volume-restore task built by setAudioMute and posted by setAudioUnmute; null if muting
         * never ran.
         */
        private Runnable unmuteRunnable;

        ScreenStream(Context context, IConnectionExt connection) {
            this.connection = connection;
            miracastAnim = new MiracastAnim(context);
        }

        // 开始推流
        public void start(MediaProjection mediaProjection, ScreenRecorder.VideoSize videoSize) {
            // ScreenRecorder is a singleton, so it is configured and started only when it is not
            // already recording for this stream, and the animation starts together with it.
            if (!ScreenRecorder.getInstance().isActivated(this)) {
                // 强制设置桌面方向为“根据传感器自动旋转”
                ScreenRecorder.getInstance().setDisplayOrientation(ScreenRecorder.Orientation.Sensor);
                ScreenRecorder.getInstance().setVideoSize(videoSize);
                ScreenRecorder.getInstance().start(miracastAnim.getContext(), mediaProjection, this);
                miracastAnim.start();// 开始播放投屏动画
            }

            // 部分Android版本支持音频捕获
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && YK.AllowAudioPlaybackCapture) {
                // A new listener is made on each start; stop() stops it and clears the field.
                audioStreamListener = new AudioRecorder.OnStreamListener() {
                    private byte[] streamBuffer;

                    @Override
                    public void onStreamStarted(AudioRecorder audioRecorder, MediaFormat mediaFormat) {
                        // Sample rate and channel count are announced before any audio data, and
                        // the volume is lowered at that point.
                        connection.sendMsgAsync(new MsgAudioPlayStart(audioRecorder.getSampleRate(), audioRecorder.getChannels()));
                        // 将系统音量静音
                        setAudioMute(miracastAnim.getContext());
                    }

                    @Override
                    public void onStreamData(AudioRecorder audioRecorder, byte[] data, int offset, int size, long presentationTimeUs, int flags) {
                        // For a 1000-byte packet the buffer grows to 1007 bytes and is reused for
                        // later packets up to 1000 bytes; a larger packet reallocates it.
                        if (streamBuffer == null || streamBuffer.length < size + 7) {
                            streamBuffer = new byte[size + 7];
                        }
                        MsgAudioPlayData msg = new MsgAudioPlayData();
                        // copyWithHeader fills streamBuffer and returns the number of bytes
                        // written, which sets the message length.
                        int bufSize = audioRecorder.copyWithHeader(data, offset, size, streamBuffer);
                        msg.setBuffer(streamBuffer, 0, bufSize);
                        connection.sendMsgAsync(msg);
                    }

                    @Override
                    public void onStreamStoped(AudioRecorder audioRecorder) {
                        // After the stop message the saved volume is brought back gradually.
                        connection.sendMsgAsync(new MsgAudioPlayStop());
                        // 关闭音频静音
                        setAudioUnmute();
                    }
                };
                // Audio capture uses the same MediaProjection as the screen capture.
                AudioRecorder.getInstance().useAudioPlaybackCapture(mediaProjection);
                AudioRecorder.getInstance().start(audioStreamListener);
            }
        }

        // 停止推流
        public void stop() {
            // Audio stops first, and clearing the listener makes a repeated stop() skip this step.
            if (audioStreamListener != null) {
                AudioRecorder.getInstance().stop(audioStreamListener);
                audioStreamListener = null;
            }
            // 只有自己的屏幕采集才能停止
            if (ScreenRecorder.getInstance().isActivated(this)) {
                ScreenRecorder.getInstance().stop(this, false);
                miracastAnim.stop();// 结束投屏动画
            }
        }

        // 由 ScreenRecorder 调用，开始推流
        @Override
        public void onStreamStarted(ScreenRecorder screenRecorder, MediaFormat mediaFormat) {
            // The open message takes its size, bitrate and SPS/PPS from the recorder, with fixed
            // frameRate and pixelFormat values.
            MsgLiveOpen open = new MsgLiveOpen();
            open.width = screenRecorder.getWidth();
            open.height = screenRecorder.getHeight();
            open.bitrate = screenRecorder.getBitrate();
            open.frameRate = 120;
            open.pixelFormat = 1;
            open.setData(screenRecorder.getSPSPPS());
            connection.sendMsgAsync(open);
        }

        // 由 ScreenRecorder 调用，向服务器发送视频流数据包
        @Override
        public void onStreamData(ScreenRecorder screenRecorder, byte[] data, int offset, int size, long presentationTimeUs, int flags) {
            // The key-frame mark comes from the encoder flags. The buffer follows the same reuse
            // rule with a 4096-byte margin: a 50,000-byte packet needs 54,096 bytes.
            MsgLiveData msg = new MsgLiveData(null, ScreenRecorder.isKeyFrame(flags));
            if (streamBuffer == null || streamBuffer.length < size + 4096) {
                streamBuffer = new byte[size + 4096];
            }
            int bufSize = screenRecorder.copyWithHeader(data, offset, size, flags, streamBuffer);
            msg.setBuffer(streamBuffer, 0, bufSize);
            connection.sendMsgAsync(msg);
        }

        // 由 ScreenRecorder 调用
        @Override
        public void onStreamStoped(ScreenRecorder screenRecorder) {
            connection.sendMsgAsync(new MsgLiveClose());
        }

        // 将系统音量静音
        private void setAudioMute(Context context) {
            // Android 6.0 以下不处理
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Before M nothing is muted, no restore task exists, and setAudioUnmute then does
                // nothing.
                return;
            }
            // The volume work is queued on miracastAnim with no delay, so it runs in that view's
            // message order together with the restore steps.
            miracastAnim.postDelayed(() -> {
                AudioManager asm = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (asm != null) {
                    // 获取当前音量，用于之后恢复
                    int restoredVolume = asm.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // 在音量恢复完成前，禁止停止投屏动画
                    if (unmuteRunnable != null) {
                        // An earlier pending restore is cancelled so two restore loops never run
                        // together.
                        miracastAnim.removeCallbacks(unmuteRunnable);
                    }
                    // The animation stays unstoppable until the volume is back, and the restore
                    // task's last step re-enables stopping.
                    miracastAnim.setStoppable(false);
                    unmuteRunnable = new Runnable() {
                        @Override
                        public void run() {
                            int volume = asm.getStreamVolume(AudioManager.STREAM_MUSIC);
                            // Raises the volume one step every 150 ms. With the stream at 0 and a
                            // saved level of 8, it takes eight steps, and the final check runs
                            // about 250 + 8*150 = 1450 ms after unmute.
                            if (volume < restoredVolume) {
                                // 提高音量 1 个“单位”
                                asm.setStreamVolume(
                                        AudioManager.STREAM_MUSIC,
                                        volume + 1, // 音量增加 1 个“单位”
                                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
                                );
                                miracastAnim.postDelayed(this, 150);
                            } else {
                                // 调回原来的音量后，继续执行正常的动画流程
                                miracastAnim.setStoppable(true);
                                // Once the volume is restored, the animation is stopped here only
                                // if the recorder no longer belongs to this stream, that is, if
                                // casting ended during the restore.
                                if (!ScreenRecorder.getInstance().isActivated(MediaLiveStudio.ScreenStream.this)) {
                                    MediaLiveStudio.ScreenStream.this.miracastAnim.stop();
                                }
                            }
                        }
                    };
                    // 将音量调到最低
                    asm.setStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            -100,
                            AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
                    );
                }
            }, 0);
        }

        // 将系统音量恢复
        private void setAudioUnmute() {
            // Removing the task before posting it means only one copy is pending, and the 250 ms
            // delay starts over.
            if (unmuteRunnable != null) {
                miracastAnim.removeCallbacks(unmuteRunnable);
                miracastAnim.postDelayed(unmuteRunnable, 250);
            }
        }
    }

    // 停止投屏
    @Override
    public void stopMiracast() {
        // Does nothing when not casting. screenStream is cleared before the posted broadcast, so
        // isMiracastActivated is already false when listeners are told.
        if (screenStream != null) {
            screenStream.stop();
            screenStream = null;

            runOnUiThread(() -> {
                Context context = getContext();
                if (context != null) {
                    context.sendBroadcast(new Intent("com.rentevio.ik.compat.Action.MiracastClosed"));
                }
                if (miracastStateListener != null) {
                    miracastStateListener.onMiracastStoped();
                }
            });
        }
    }


    /// 设置摄像头直播状态监听器
    @Override
    public void setCameraLiveStateListener(OnCameraLiveStateListener listener) {
        cameraLiveStateListener = listener;
    }

    @Override
    public boolean isCameraLiveActivated() {
        return cameraRecord != null;
    }

    @Override
    public Camera startCameraLive(SurfaceTexture texture, int width, int height) {
        // Casting is stopped first so only one mode streams.
        stopMiracast();

        Context context = getContext();
        IConnectionExt connection = getConnection();
        Camera camera = null;
        // Returns null when there is no context or connection, or camera live is already running;
        // otherwise it returns the Camera that CameraRecord opened.
        if (context != null && connection != null && cameraRecord == null) {
            // The Surface wraps the caller's texture and is released in stopCameraLive.
            surface = new Surface(texture);
            cameraRecord = new CameraRecord(context, surface, width, height, CameraRecord.Quality.HD, new CameraRecord.OnStreamListener() {
                private byte[] streamBuffer;// 流数据缓冲区

                @Override
                public void onStreamStarted(CameraRecord cameraRecord, MediaFormat outFormat) {
                    // Width, height and frame rate come from the encoder's output format; unlike
                    // the screen path, no bitrate or SPS/PPS is sent.
                    MsgLiveOpen open = new MsgLiveOpen();
                    open.width = outFormat.getInteger("width");
                    open.height = outFormat.getInteger("height");
                    open.frameRate = outFormat.getInteger("frame-rate");
                    open.pixelFormat = 1;
                    connection.sendMsgAsync(open);
                }

                @Override
                public void onStreamData(CameraRecord cameraRecord, byte[] data, int offset, int size, long presentationTimeUs, int flags) {
                    MsgLiveData msg = new MsgLiveData();
                    msg.keyFrame = CameraRecord.isKeyFrame(flags);
                    if (streamBuffer == null || streamBuffer.length < size + 4096) {
                        streamBuffer = new byte[size + 4096];
                    }
                    int bufSize = cameraRecord.copyWithHeader(data, offset, size, flags, streamBuffer);
                    msg.setBuffer(streamBuffer, 0, bufSize);
                    connection.sendMsgAsync(msg);
                }

                @Override
                public void onStreamStoped(CameraRecord cameraRecord) {
                    connection.sendMsgAsync(new MsgLiveClose());
                }
            });
            // Started before getCamera is read, so the returned Camera comes from the started
            // recorder.
            cameraRecord.start();
            camera = cameraRecord.getCamera();

            runOnUiThread(() -> {
                context.sendBroadcast(new Intent("com.rentevio.ik.compat.Action.CameraLiveOpened"));
                if (cameraLiveStateListener != null) {
                    cameraLiveStateListener.onCameraLiveStarted();
                }
            });
        }
        return camera;
    }

    private Surface surface;
    private CameraRecord cameraRecord;

    // 停止摄像头直播
    @Override
    public void stopCameraLive() {
        if (cameraRecord != null) {
            cameraRecord.stop();
            cameraRecord = null;

            runOnUiThread(() -> {
                Context context = getContext();
                if (context != null) {
                    context.sendBroadcast(new Intent("com.rentevio.ik.compat.Action.CameraLiveClosed"));
                }
                if (cameraLiveStateListener != null) {
                    cameraLiveStateListener.onCameraLiveStoped();
                }
            });
        }
        // Checked outside the block above, so a leftover Surface is released even when no
        // recording exists.
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }
}
