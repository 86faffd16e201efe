/*
 * Mirrors the state of a remote media player from incoming MsgMediaPlayState and MsgMediaPlayInfo
 * messages and sends MsgMediaPlay commands to control it. Incoming updates are applied through
 * runOnUiThread by the notify methods, which ignore invalid transitions and log them, and then
 * tell the listener. Commands never change the local flags; these change only when the remote side
 * reports a new state. Going offline or teardown forces the stopped state, which clears all
 * tracked values.
 */
package com.rentevio.ik.compat;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.rentevio.ik.msg.MsgMediaPlay;
import com.rentevio.ik.msg.MsgMediaPlayInfo;
import com.rentevio.ik.msg.MsgMediaPlayState;
import com.rentevio.net.msg.Msg;

/**
 * 【媒体播放】
 * <p>远程媒体播放的状态跟踪与控制。
 */
@SuppressWarnings("ConstantConditions")
final class MediaPlayer extends EventHandler implements IMediaPlay {
    private final static String TAG = "RemoteMediaPlayer";

    private OnPlayStateListener playStateListener;// 播放状态接口
    private boolean isPlaying;// 是否已播放
    private boolean isPlayPaused;// 是否已暂停
    private long playPosition;// 当前播放的时间位置
    private long playDuration;// 当前播放的时间总量
    private boolean canPause, canSeek;// 是否可暂停、可拖动

    @Override
    public boolean onHandleMessage(Context context, IConnection connection, Msg msg) {
        if (msg instanceof MsgMediaPlayState) {
            MsgMediaPlayState pms = (MsgMediaPlayState) msg;
            runOnUiThread(() -> {
                // States 1, 2 and 3 map to started, paused and resumed; any other value is treated
                // as stopped. Both message types return true once matched.
                switch (pms.state) {
                    case 1:
                        notifyPlayStarted();
                        break;
                    case 2:
                        notifyPlayPaused();
                        break;
                    case 3:
                        notifyPlayResume();
                        break;

                    default:
                        notifyPlayStopped();
                        break;
                }
            });
            return true;
        } else if (msg instanceof MsgMediaPlayInfo) {
            MsgMediaPlayInfo info = (MsgMediaPlayInfo) msg;
            runOnUiThread(() -> {
                // Info is ignored unless playing. A position of 0 keeps the previous value, and
                // capabilities refresh only together with a positive duration.
                if (isPlaying()) {
                    // 获取这些信息到本地，用于跟踪播放状态
                    if (info.position > 0) {
                        // Integer division truncates: 90500 becomes 90.
                        playPosition = info.position / 1000;// 转换成 Second
                    }
                    if (info.duration > 0) {
                        playDuration = info.duration / 1000;// 转换成 Second
                        canSeek = info.canSeek;
                        canPause = info.canPause;
                    }
                    // 通知视图绘制进度
                    if (playStateListener != null) {
                        playStateListener.onUpdateInfo(playPosition, playDuration, canSeek, canPause);
                    }
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void offline(Context context, IConnection connection) {
        super.offline(context, connection);
        // notifyPlayStopped ignores the call if nothing is playing, apart from a log line.
        notifyPlayStopped();
    }

    @Override
    protected void onTeardown() {
        notifyPlayStopped();
        super.onTeardown();
    }


    @Override
    public void setStateListener(OnPlayStateListener listener) {
        playStateListener = listener;
    }

    @Override
    public boolean isPlaying() {
        return isPlaying;
    }

    @Override
    public boolean isPaused() {
        // Paused is reported only while playing.
        return isPlaying && isPlayPaused;
    }

    @Override
    public boolean canPause() {
        return canPause;
    }

    @Override
    public boolean canSeek() {
        return canSeek;
    }

    @Override
    public void seekTo(long position) {
        // Sends a command only while playing; the local position changes only when the next info
        // message arrives.
        if (isPlaying()) {
            MsgMediaPlay msg = new MsgMediaPlay(4);
            // 75 seconds becomes 75000.
            msg.position = position * 1000;// 转换成毫秒
            sendMsg(msg);
        }
    }

    @Override
    public void start() {
        // Sent only while paused; isPlayPaused stays set until the remote reports the resume.
        if (isPaused()) {
            sendMsg(new MsgMediaPlay(3));
        }
    }

    @Override
    public void pause() {
        if (isPlaying()) {
            sendMsg(new MsgMediaPlay(2));
        }
    }

    @Override
    public void stopPlayBack() {
        if (isPlaying()) {
            sendMsg(new MsgMediaPlay(0));
        }
    }

    @Override
    public void openMedia(Uri url) {
        IConnectionExt connection = getConnection();
        if (connection != null) {
            // Opening goes through the connection's file push, not MsgMediaPlay, and does nothing
            // if there is no connection or pusher.
            IFilePush pusher = connection.getFilePush();
            if (pusher != null) {
                pusher.openVideo(url);
            }
        }
    }


    private void notifyPlayStarted() {
        // A duplicate start is logged and ignored, so the listener never gets onStarted twice in a
        // row.
        if (isPlaying) {
            Log.e(TAG, "Already started!");
            return;
        }
        Log.d(TAG, "Started");
        isPlaying = true;
        if (playStateListener != null) {
            playStateListener.onStarted();
        }
    }

    private void notifyPlayPaused() {
        // Pause needs a running, unpaused player; otherwise only a log line is written.
        if (!isPlaying) {
            Log.e(TAG, "Not started!");
            return;
        }
        if (isPlayPaused) {
            Log.e(TAG, "Already paused!");
            return;
        }
        Log.d(TAG, "Paused");
        isPlayPaused = true;
        if (playStateListener != null) {
            playStateListener.onPaused();
        }
    }

    private void notifyPlayResume() {
        if (!isPlaying) {
            Log.e(TAG, "Not started!");
            return;
        }
        if (!isPlayPaused) {
            Log.e(TAG, "Already resume!");
            return;
        }
        Log.d(TAG, "Resume");
        isPlayPaused = false;
        if (playStateListener != null) {
            playStateListener.onResume();
        }
    }

    private void notifyPlayStopped() {
        if (!isPlaying) {
            Log.e(TAG, "Already stopped!");
            return;
        }
        Log.d(TAG, "Stopped");
        isPlaying = false;
        isPlayPaused = false;
        canPause = false;
        canSeek = false;
        // Position, duration and capabilities are reset, so the next session does not show values
        // from this one.
        playDuration = playPosition = 0;
        if (playStateListener != null) {
            playStateListener.onStopped();
        }
    }
}
