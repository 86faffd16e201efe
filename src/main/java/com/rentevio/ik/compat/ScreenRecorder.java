package com.rentevio.ik.compat;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.rentevio.ik.msg.MsgAudioPlayData;
import com.rentevio.ik.msg.MsgAudioPlayStart;
import com.rentevio.ik.msg.MsgAudioPlayStop;
import com.rentevio.ik.msg.MsgMediaRecord;
import com.rentevio.ik.msg.MsgMediaRecordState;
import com.rentevio.ik.msg.MsgPCCamera;
import com.rentevio.ik.msg.MsgVoiceData;
import com.rentevio.media.AudioRecorder;
import com.rentevio.net.msg.Msg;

/**
 * Mirrors a screen recording that runs on the remote side. Commands go out as MsgMediaRecord, and
 * local state only changes when a MsgMediaRecordState comes back.
 */
final class ScreenRecorder extends EventHandler implements IScreenRecord {
    private static final String TAG = "RemoteScreenRecorder";

    // 存储设置
    private SharedPreferences prefs;

    // 是否正在录屏
    private boolean isRecording;
    // 录屏是否已暂停
    private boolean isRecordPaused;
    // 录屏时间
    private long recordPosition;
    // 录屏时间开始计时的时间
    private long recordTimeResume;

    // 当前是否记录客户端语音
    private boolean isRecordClientVoice;

    // 录制语音的网络流
    private ADTSStream recorderStream;

    @Override
    protected void onSetup(Context context) {
        super.onSetup(context);
        prefs = context.getSharedPreferences("yk_recorder", Context.MODE_PRIVATE);
    }

    @Override
    public boolean onHandleMessage(Context context, IConnection connection, Msg msg) {
        if (msg instanceof MsgMediaRecordState) {
            final MsgMediaRecordState msg2 = (MsgMediaRecordState) msg;
            // State changes and listener callbacks run on the UI thread, so the fields below are
            // written from one thread.
            runOnUiThread(() -> {
                switch (msg2.state) {
                    case 0: // 已停止
                        notifyRecordStopped();
                        break;

                    case 1: // 已开始
                        notifyRecordStarted();
                        break;

                    case 2: // 已暂停
                        notifyRecordPaused();
                        break;

                    case 3: // 已恢复
                        notifyRecordResume();
                        break;

                    // Restores an existing session: the position and paused flag come from the
                    // remote side instead of starting from zero.
                    case 4: // 恢复已有的录制状态
                        notifyRecordRestore(msg2.position, msg2.paused);
                        break;

                    default:
                        notifyRecordFailed();
                        break;
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void offline(Context context, IConnection connection) {
        super.offline(context, connection);
        // A dropped connection is treated as a stop, so the listener sees onStopped. If nothing
        // was recording, only an error is logged.
        notifyRecordStopped();
    }

    @Override
    protected void onTeardown() {
        notifyRecordStopped();
        super.onTeardown();
    }

    private OnRecordStateListener recordStateListener;

    @Override
    public void setStateListener(OnRecordStateListener listener) {
        recordStateListener = listener;
    }

    /**
     * 是否正在录制
     */
    @Override
    public boolean isRecording() {
        return isRecording;
    }

    /**
     * 是否已暂停
     */
    @Override
    public boolean isPaused() {
        return isRecording && isRecordPaused;
    }

    /**
     * 录屏时间
     */
    @Override
    public long getCurrentPosition() {
        // While running, the position is the stored total plus the time since the last resume. For
        // example, 5000 ms stored and resumed 2000 ms ago gives 7000. A recordTimeResume of 0
        // means paused or stopped, and then only the stored total counts.
        return recordPosition + (recordTimeResume > 0 ? (SystemClock.uptimeMillis() - recordTimeResume) : 0);
    }

    private void startRecord(boolean enableClientVoice) {
        // 权限检查
        if (enableClientVoice) {
            Context context = getContext();
            // If there is no context, the permission check is skipped and the start goes ahead.
            if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "需要android.permission.RECORD_AUDIO权限");
                return;
            }
        }
        // 开始录制
        if (isPaused()) {
            // 恢复
            sendMsg(new MsgMediaRecord(3));
        } else if (!isRecording()) {
            // The voice flag is kept now, but the voice stream opens only when the remote side
            // confirms the start.
            isRecordClientVoice = enableClientVoice;
            // 开始
            MsgMediaRecord msg = new MsgMediaRecord(1);
            msg.enableClientVoice = enableClientVoice;
            sendMsg(msg);
        }
    }

    @Override
    public void start(boolean enableClientVoice) {
        startRecord(enableClientVoice);
    }

    @Override
    public void pause() {
        if (isRecording()) {
            sendMsg(new MsgMediaRecord(2));
        }
    }

    @Override
    public void stop() {
        if (isRecording()) {
            sendMsg(new MsgMediaRecord(0));
        }
    }

    /**
     * Playback is only requested when no recording is active.
     */
    @Override
    public void playback() {
        if (!isRecording()) {
            sendMsg(new MsgMediaRecord(4));
        }
    }

    /**
     * 切换摄像头
     */
    @Override
    public void toggleCamera() {
        sendMsg(new MsgPCCamera());
    }

    private void notifyRecordRestore(long position, boolean paused) {
        // A restore while the client voice stream is open keeps that recording as it is, since
        // openRecorderStream would throw.
        if (recorderStream != null) {
            Log.e(TAG, "Already started!");
            return;
        }
        Log.d(TAG, "Started");
        // The restore message carries no voice flag, so a restored session never streams client
        // voice.
        isRecordClientVoice = false;
        // openRecorderStream throws if a stream is already open. Calling it before the flags are
        // set means a throw leaves the state unchanged.
        openRecorderStream();
        isRecording = true;
        isRecordPaused = paused;
        recordPosition = position;
        recordTimeResume = paused ? 0 : SystemClock.uptimeMillis();
        if (recordStateListener != null) {
            recordStateListener.onStarted();
        }
    }

    private void notifyRecordStarted() {
        // A duplicate start is ignored. This also keeps openRecorderStream from throwing on an
        // already open stream.
        if (isRecording) {
            Log.e(TAG, "Already started!");
            return;
        }
        Log.d(TAG, "Started");
        openRecorderStream();
        isRecording = true;
        recordPosition = 0;
        recordTimeResume = SystemClock.uptimeMillis();
        if (recordStateListener != null) {
            recordStateListener.onStarted();
        }
    }

    private void notifyRecordPaused() {
        if (!isRecording) {
            Log.e(TAG, "Not started!");
            return;
        }

        if (isRecordPaused) {
            Log.e(TAG, "Already paused!");
            return;
        }

        Log.d(TAG, "Paused");
        isRecordPaused = true;
        // Folds the time since the last resume into the total. For example, resumed at 10000 and
        // paused at 13000 adds 3000 ms.
        recordPosition += (SystemClock.uptimeMillis() - recordTimeResume);
        recordTimeResume = 0;

        pauseRecorderStream();

        if (recordStateListener != null) {
            recordStateListener.onPaused();
        }
    }

    private void notifyRecordResume() {
        if (!isRecording) {
            Log.e(TAG, "Not started!");
            return;
        }

        if (!isRecordPaused) {
            Log.e(TAG, "Already resume!");
            return;
        }

        Log.d(TAG, "Resume");
        isRecordPaused = false;
        recordTimeResume = SystemClock.uptimeMillis();

        resumeRecorderStream();

        if (recordStateListener != null) {
            recordStateListener.onResume();
        }
    }

    private void notifyRecordStopped() {
        if (!isRecording) {
            Log.e(TAG, "Already stopped!");
            return;
        }
        Log.d(TAG, "Stopped");

        // The stream is closed before the flags are reset, so a later start can open a new one.
        closeRecorderStream();

        isRecording = false;
        isRecordPaused = false;
        recordPosition = 0;
        recordTimeResume = 0;
        if (recordStateListener != null) {
            recordStateListener.onStopped();
        }
    }

    /**
     * Unlike a stop, a failure resets everything unconditionally, even if no recording was active.
     */
    private void notifyRecordFailed() {
        Log.d(TAG, "failed");

        closeRecorderStream();

        isRecording = false;
        isRecordPaused = false;
        recordPosition = 0;
        recordTimeResume = 0;
        if (recordStateListener != null) {
            recordStateListener.onFailed();
        }
    }

    private void openRecorderStream() {
        if (recorderStream != null) {
            throw new RuntimeException("重复打开录音机音频");
        }
        if (isRecordClientVoice) {
            Log.d(getClass().getSimpleName(), "开始录制声音");
            recorderStream = new ADTSStream(getConnection(), false);
            recorderStream.start();
        }
    }

    private void closeRecorderStream() {
        if (recorderStream != null) {
            Log.d(getClass().getSimpleName(), "停止录制声音");
            recorderStream.stop();
            recorderStream = null;
        }
    }

    private void pauseRecorderStream() {
        if (recorderStream != null) {
            recorderStream.setPaused(true);
        }
    }

    private void resumeRecorderStream() {
        if (recorderStream != null) {
            recorderStream.setPaused(false);
        }
    }

    /**
     * Forwards AudioRecorder frames over the connection. With playback true it sends play start,
     * data and stop messages. With playback false it sends only voice data stamped with timeUs.
     */
    static final class ADTSStream implements AudioRecorder.OnStreamListener {
        private final IConnectionExt connection;
        private final boolean playback;

        private byte[] streamBuffer;
        private boolean paused;

        ADTSStream(IConnectionExt connection, boolean playback) {
            this.connection = connection;
            this.playback = playback;
        }

        final void start() {
            if (!AudioRecorder.getInstance().isActivated(this)) {
                AudioRecorder.getInstance().start(this);
            }
        }

        final void stop() {
            if (AudioRecorder.getInstance().isActivated(this)) {
                AudioRecorder.getInstance().stop(this);
            }
        }

        private void sendMsg(Msg msg) {
            // With no connection, messages are silently dropped.
            if (connection != null) {
                connection.sendMsgAsync(msg);
            }
        }

        private void setPaused(boolean paused) {
            this.paused = paused;
        }

        @Override
        public void onStreamStarted(AudioRecorder recorder, MediaFormat format) {
            if (playback) {
                sendMsg(new MsgAudioPlayStart(recorder.getSampleRate(), recorder.getChannels()));
            }
        }

        @Override
        public void onStreamData(AudioRecorder recorder, byte[] buffer, int offset, int length, long timeUs, int totalSize) {
            // While paused, frames are dropped but the recorder keeps running, so a resume needs
            // no restart.
            if (!paused) {
                Msg msg;
                // 数据长度加上7字节的ADTS头
                int needCapacity = length + 7;
                // The buffer only grows and is reused for every frame. The same array is handed to
                // each message.
                if (streamBuffer == null || streamBuffer.length < needCapacity) {
                    streamBuffer = new byte[needCapacity];
                }

                if (playback) {
                    msg = new MsgAudioPlayData();
                } else {
                    msg = new MsgVoiceData(null, timeUs);
                }
                // length becomes the copied size including the header. Only those bytes are sent.
                length = recorder.copyWithHeader(buffer, offset, length, streamBuffer);
                msg.setBuffer(streamBuffer, 0, length);
                sendMsg(msg);
            }
        }

        @Override
        public void onStreamStoped(AudioRecorder recorder) {
            if (playback) {
                sendMsg(new MsgAudioPlayStop());
            }
        }
    }
}
