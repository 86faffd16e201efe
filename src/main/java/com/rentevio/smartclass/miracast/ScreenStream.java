/*
 * Streams the device screen, and optionally its internal audio, to remote peers as messages.
 * start() configures the shared ScreenRecorder singleton and registers this object as its
 * listener. The recorder's callbacks turn into start, video data and stop messages, each stamped
 * with this stream's session id and DataFlow and sent through the remote control. The last start
 * message is kept under mediaLock so restoreClientMediaState() can resend it to a client that
 * reconnects and then request a key frame. While audio is captured, music volume is dropped and
 * later ramped back up on the animation view's queue.
 */
package com.rentevio.smartclass.miracast;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.rentevio.media.AudioRecorder;
import com.rentevio.media.ScreenRecorder;
import com.rentevio.net.msg.DataFlow;
import com.rentevio.net.msg.Msg2;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.msg2.MsgMediaDataA;
import com.rentevio.smartclass.msg2.MsgMediaDataV;
import com.rentevio.smartclass.msg2.MsgMediaStart;
import com.rentevio.smartclass.msg2.MsgMediaStop;

import java.util.Arrays;

public final class ScreenStream implements ScreenRecorder.OnStreamListener {

    private final IRemoteControl remoteControl;
    final MiracastAnim miracastAnim;
    private final DataFlow dataFlow;
    /**
     * Taken from System.nanoTime() once at construction and put on every message, so it stays the
     * same across stop and start of one instance.
     */
    private final long session;
    /**
     * Reused across frames and only replaced when a frame needs a larger buffer.
     */
    private byte[] frameBuffer;
    private AudioRecorder.OnStreamListener audioStreamListener;
    /**
     * Set in onStreamStarted and cleared in onStreamStoped, always under mediaLock.
     */
    private MsgMediaStart msgMediaStart;
    /**
     * Volume ramp task, created when audio capture starts and scheduled again when it stops.
     */
    private Runnable unmuteRunnable;
    private final Object mediaLock = new Object();
    private final String mediaTag;

    public ScreenStream(Context context, IRemoteControl remoteControl, DataFlow dataFlow) {
        this(context, remoteControl, dataFlow, null);
    }

    ScreenStream(Context context, IRemoteControl remoteControl, DataFlow dataFlow, String tag) {
        this.session = System.nanoTime();
        this.remoteControl = remoteControl;
        this.miracastAnim = new MiracastAnim(context);
        this.dataFlow = dataFlow;
        this.mediaTag = tag;
    }

    public long getSession() {
        return session;
    }

    public void start(MediaProjection projection, ScreenRecorder.VideoSize videoSize, boolean keepAspectRatio) {
        start(projection, videoSize, -1, -1, keepAspectRatio);
    }

    /**
     * 开始录屏
     *
     * @param projection     ：MediaProjection
     * @param videoSize：视频大小
     * @param frameRate：帧率，-1为缺省值
     * @param bitRate：比特率，-1为缺省值
     */
    public void start(MediaProjection projection, ScreenRecorder.VideoSize videoSize, int frameRate, int bitRate, boolean keepAspectRatio) {
        start(projection, MediaFormat.MIMETYPE_VIDEO_AVC, videoSize, frameRate, bitRate, keepAspectRatio);
    }

    /**
     * Video settings apply only when the recorder is not already active for this stream, but the
     * audio part below runs on every call. A frameRate or bitRate of zero or less leaves the
     * recorder's own value.
     */
    public void start(MediaProjection projection, String mimeType, ScreenRecorder.VideoSize videoSize, int frameRate, int bitRate, boolean keepAspectRatio) {
        if (!ScreenRecorder.getInstance().isActivated(this)) {
            //设置视频编码
            ScreenRecorder.getInstance().setCodec(mimeType);
            //设置视频分辨率
            ScreenRecorder.getInstance().setVideoSize(videoSize);
            ScreenRecorder.getInstance().setKeepAspectRatio(keepAspectRatio);
            ScreenRecorder.getInstance().setDisplayOrientation(ScreenRecorder.Orientation.Sensor);
            if (frameRate > 0) {
                ScreenRecorder.getInstance().setFrameRate(frameRate);
            }
            if (bitRate > 0) {
                ScreenRecorder.getInstance().setBitRate(bitRate);
            }
            // 开始录屏捕获
            ScreenRecorder.getInstance().start(miracastAnim.getContext(), projection, this);
            miracastAnim.start();
            // 2s后请求I帧
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (ScreenRecorder.getInstance().isActivated(ScreenStream.this)) {
                    ScreenRecorder.getInstance().requestSyncFrame();
                }
            }, 2000);
        }
        /*
         * 获取内录音频
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AllowAudioPlaybackCapture) {
            audioStreamListener = new AudioRecorder.OnStreamListener() {
                @Override
                public void onStreamStarted(AudioRecorder recorder, MediaFormat mediaFormat) {
                    setAudioMute(miracastAnim.getContext());
                }

                @Override
                public void onStreamData(AudioRecorder recorder, byte[] buffer, int offset, int size, long ptsUs, int frameFlags) {
                    MsgMediaDataA msgMediaData = new MsgMediaDataA();
                    msgMediaData.setDataFlow(dataFlow);
                    msgMediaData.session = session;
                    msgMediaData.setBuffer(buffer, offset, size);
                    remoteControl.sendMsgAsync(msgMediaData);
                }

                @Override
                public void onStreamStoped(AudioRecorder recorder) {
                    setAudioUnmute();
                }
            };
            // Audio playback capture uses the same projection as the video.
            AudioRecorder.getInstance().useAudioPlaybackCapture(projection);
            AudioRecorder.getInstance().start(audioStreamListener);
        }
    }

    /**
     * Audio is stopped first; video and the animation stop only if this instance currently owns
     * the recorder.
     */
    public void stop() {
        //停止内录音频
        if (audioStreamListener != null) {
            AudioRecorder.getInstance().stop(audioStreamListener);
            audioStreamListener = null;
        }
        if (ScreenRecorder.getInstance().isActivated(this)) {
            ScreenRecorder.getInstance().stop(this, false);
            miracastAnim.stop();
        }
    }

    @Override
    public void onStreamStarted(ScreenRecorder recorder, MediaFormat mediaFormat) {
        MsgMediaStart msg = new MsgMediaStart();
        msg.setDataFlow(dataFlow);
        msg.session = this.session;
        //视频编码器
        MsgMediaStart.VideoInfo videoInfo = new MsgMediaStart.VideoInfo();
        videoInfo.width = recorder.getWidth();
        videoInfo.height = recorder.getHeight();
        // The advertised frame rate is fixed at 100, whatever rate was configured.
        videoInfo.frameRate = 100;
        // HEVC is reported as "h265"; any other codec is reported as "h264".
        videoInfo.codec = MediaFormat.MIMETYPE_VIDEO_HEVC.equals(recorder.getCodec()) ? "h265" : "h264";
        msg.video = videoInfo;
        msg.name = remoteControl.getDisplayName();
        msg.tag = this.mediaTag;
        msg.dev = "screen";
        // 音频编码器
        if (audioStreamListener != null) {
            AudioRecorder audioRecorder = AudioRecorder.getInstance();
            MsgMediaStart.AudioInfo ai = new MsgMediaStart.AudioInfo();
            ai.sampleRate = audioRecorder.getSampleRate();
            ai.channels = audioRecorder.getChannels();
            ai.codec = "aac_latm";
            msg.audio = ai;
        }
        // Sending and storing under the lock pairs with restoreClientMediaState(), which reads the
        // stored message under the same lock.
        synchronized (mediaLock) {
            remoteControl.sendMsgAsync(msg);
            msgMediaStart = msg;
        }
    }

    @Override
    public void onStreamData(ScreenRecorder recorder, byte[] buffer, int offset, int size, long ptsUs, int frameFlags) {
        MsgMediaDataV msgMediaData = new MsgMediaDataV();
        msgMediaData.setDataFlow(dataFlow);
        msgMediaData.session = this.session;
        msgMediaData.keyFrame = ScreenRecorder.isKeyFrame(frameFlags);
        //设置视频帧数据
        int bufLen = size + 4096;
        if (frameBuffer == null || frameBuffer.length < bufLen) {
            frameBuffer = new byte[bufLen];
        }
        int len = recorder.copyWithHeader(buffer, offset, size, frameFlags, frameBuffer);
        msgMediaData.setBuffer(frameBuffer, 0, len);
        remoteControl.sendMsgAsync(msgMediaData);
    }

    @Override
    public void onStreamStoped(ScreenRecorder recorder) {
        MsgMediaStop msg = new MsgMediaStop();
        msg.setDataFlow(dataFlow);
        msg.session = this.session;
        synchronized (mediaLock) {
            remoteControl.sendMsgAsync(msg);
            // Clearing this stops a reconnecting client from being sent a start for a stream that
            // has ended.
            msgMediaStart = null;
        }
    }

    /**
     * 客户端断网重连后，需要重新设定回播信息（如果之前客户端发起了视频回播）
     *
     * @param deviceType：客户端设备类型
     * @param deviceId：客户端所绑定的设备ID
     * @param groupId：客户端所绑定的分组ID
     */
    public final void restoreClientMediaState(String deviceType, String deviceId, String groupId) {
        // ToServer never resends. ToTarget needs deviceId in dest. ToGroup needs groupId in dest
        // and, when a types list is set, deviceType in it. Any other policy passes straight to the
        // resend.
        DataFlow.Policy policy = dataFlow.getPolicy();
        //客户端只会跟服务器进行交互，不会在客户端进行音视频回播
        if (policy == DataFlow.Policy.ToServer) {
            return;
        }
        //截图流针对的是哪些客户端
        String[] ids = dataFlow.getDest();
        //单播
        if (policy == DataFlow.Policy.ToTarget) {
            if (ids == null || ids.length == 0 || !Arrays.asList(ids).contains(deviceId)) {
                return;//该流未针对该客户端
            }
        }
        //组播
        else if (policy == DataFlow.Policy.ToGroup) {
            String[] clientTypes = dataFlow.getTypes();  //截图流针对的是哪些客户类型
            if (ids == null || ids.length == 0 || groupId == null || !Arrays.asList(ids).contains(groupId)) {
                return;//该流未针对该客户端
            }
            //return if protocol == group and device type is not allowed（不予启动指定客户类型的组广播）
            if (clientTypes != null && clientTypes.length > 0 && !Arrays.asList(clientTypes).contains(deviceType)) {
                return;
            }
        }
        //向客户端发送屏幕流
        synchronized (mediaLock) {
            Msg2 msg = msgMediaStart;
            if (msg != null) {
                // The stored start message itself is retargeted to this one device before sending,
                // so only the reconnecting client receives it.
                msg.setDataFlow(new DataFlow(remoteControl.getClientDeviceId(), DataFlow.Policy.ToTarget, new String[]{deviceId}, null));
                remoteControl.sendMsgAsync(msg);
                //请求生成I帧
                ScreenRecorder.getInstance().requestSyncFrame();
            }
        }
    }

    /**
     * Does nothing below Android M. Otherwise it runs on the animation view's queue, reads the
     * current music volume, cancels any pending ramp, builds a new one and then sets the music
     * volume down.
     */
    private void setAudioMute(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        miracastAnim.postDelayed(() -> {
            final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                final int defaultVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (unmuteRunnable != null) {
                    miracastAnim.removeCallbacks(unmuteRunnable);
                }
                // Keeps the animation from being stopped until the volume ramp has finished.
                miracastAnim.setStoppable(false);
                unmuteRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Each run raises music volume one step and reposts after 150 ms until it
                        // reaches the level saved before muting; e.g. from 0 back to 5 takes five
                        // steps, about 750 ms.
                        int v = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                        if (v < defaultVolume) {
                            am.setStreamVolume(AudioManager.STREAM_MUSIC, v + 1, PlaySoundFlags);
                            miracastAnim.postDelayed(this, 150);
                        } else {
                            miracastAnim.setStoppable(true);
                            // If recording ended during the ramp, the animation is stopped here.
                            if (!ScreenRecorder.getInstance().isActivated(ScreenStream.this)) {
                                miracastAnim.stop();
                            }
                        }
                    }
                };
                am.setStreamVolume(AudioManager.STREAM_MUSIC, -100, PlaySoundFlags);
            }
        }, 0);
    }

    /**
     * When audio stops, any pending ramp run is cancelled and the ramp is started again after 250
     * ms.
     */
    private void setAudioUnmute() {
        Runnable r = unmuteRunnable;
        if (r != null) {
            miracastAnim.removeCallbacks(r);
            miracastAnim.postDelayed(unmuteRunnable, 250);
        }
    }

    /**
     * Static switch read by start(); changing it affects only later start() calls.
     */
    static boolean AllowAudioPlaybackCapture = false;
    private static final int PlaySoundFlags = AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE;
}
