/*
 * Drives a remote screen recorder from a control screen. The record, pause/playback,
 * picture-in-picture and audio-source buttons act on a recorder fetched fresh from the current
 * connection on each use, and do nothing when there is none. The microphone choice lives in a
 * private preferences file and is read on every start. onResume attaches a state listener whose
 * callbacks post updateButtons to the main looper, and updateButtons starts or stops a 250 ms
 * timer that shows the recording position. onPause detaches the listener and cancels the timer.
 */
package com.rentevio.smartclass.controller;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.rentevio.common.utils.Util;
import com.rentevio.ik.compat.IConnection;
import com.rentevio.ik.compat.IScreenRecord;
import com.rentevio.ik.compat.OnRecordStateListener;
import com.rentevio.ik.compat.YK;
import com.rentevio.smartclass.BaseFragment;
import com.google.android.material.snackbar.Snackbar;

/**
 * 视频采集界面
 */

public class MediaRecordFragment extends BaseFragment {
    /**
     * Preference key for the microphone choice; useClientMic treats a missing value as true, so
     * the client microphone is the default.
     */
    private static final String PREFERENCE_KEY_USE_CLIENT_MIC = "use_client_mic";// 是否使用客户端的麦克风

    /**
     * Bound to the main looper so the time runnable and listener callbacks update views on the UI
     * thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private TextView timeTextView;// 当前录制时间
    private TextView pause, audioSource;
    private ImageView record;
    private View selfie;// 画中画按钮

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.controller__fragment_media_record, container, false);
        timeTextView = (TextView) rootView.findViewById(R.id.time);
        // Must be loaded before the audio-source setup below and before any click handler calls
        // useClientMic, which reads this field.
        prefs = rootView.getContext().getSharedPreferences("controller_media_recorder", Context.MODE_PRIVATE);

        // 暂停/回放按钮
        pause = (TextView) rootView.findViewById(R.id.pauseAndResume);
        // One button with three roles chosen from recorder state: when paused it resumes by
        // calling start with the current microphone choice, when recording it pauses, and when
        // idle it replays the last recording.
        pause.setOnClickListener(v -> {
            IScreenRecord recorder = getRecorder();
            if (recorder == null) return;

            if (recorder.isPaused()) {// 如果已暂停，那么恢复录制
                recorder.start(useClientMic());
            } else {
                // 如果未暂停，那么判断是否在录制，如果在录制就暂停，否则开始回放
                if (recorder.isRecording()) {
                    recorder.pause();
                } else {
                    recorder.playback();
                }
            }
        });

        // 开始/结束录制按钮
        record = (ImageView) rootView.findViewById(R.id.record);
        // Stopping needs no checks. Starting with the client microphone first verifies
        // RECORD_AUDIO; otherwise the remote side's microphone is used and no permission is
        // needed.
        record.setOnClickListener(v -> {
            IScreenRecord recorder = getRecorder();
            if (recorder == null) return;

            if (recorder.isRecording()) {// 正在录制，那么停止录制
                recorder.stop();
            } else {// 停止录制，那么检查是否获取了音频录制权限
                if (useClientMic()) {// 是否使用客户端的麦克风
                    Context context = v.getContext();
                    String permission = Manifest.permission.RECORD_AUDIO;
                    if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        // 没有获取所需的权限，那么动态申请
                        requestPermissions(new String[]{permission}, REQUEST_PERMISSION_AND_RECORD);
                        // Recording is not started here; onRequestPermissionsResult starts it with
                        // the client microphone once the user grants the permission.
                        return;
                    } else {
                        recorder.start(true);// 使用客户端麦克风
                    }
                } else {
                    recorder.start(false);// 使用远程麦克风
                }
            }
        });

        // 画中画按钮
        selfie = rootView.findViewById(R.id.selfie);
        selfie.setOnClickListener(v -> {
            IScreenRecord recorder = getRecorder();
            if (recorder == null) return;

            recorder.toggleCamera();
        });

        // 切换音频源按钮，切换是否启用客户端麦克风
        audioSource = (TextView) rootView.findViewById(R.id.audioSource);
        // Flips the stored choice and sets the matching icon and label. updateButtons disables
        // this button while recording, so the choice cannot change mid-recording.
        audioSource.setOnClickListener(v -> {
            if (useClientMic()) {
                // 使用客户端麦克风，那么切换为使用教师端麦克风
                setUseClientMic(false);
                audioSource.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.controller__btn_server_mic, 0, 0);
                audioSource.setText(R.string.controller__server_mic);
            } else {
                // 使用教师端麦克风，那么切换为使用客户端麦克风
                setUseClientMic(true);
                audioSource.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.controller__btn_client_mic, 0, 0);
                audioSource.setText(R.string.controller__client_mic);
            }
        });

        // 获取是否使用客户端的麦克风
        if (useClientMic()) {
            // The initial state mirrors the stored choice, using the same icon and text pairs as
            // the toggle above.
            audioSource.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.controller__btn_client_mic, 0, 0);
            audioSource.setText(R.string.controller__client_mic);
        } else {
            audioSource.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.controller__btn_server_mic, 0, 0);
            audioSource.setText(R.string.controller__server_mic);
        }

        return rootView;
    }

    // 处理麦克风权限
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the request made by the record button is handled here. Each RECORD_AUDIO entry
        // either starts recording with the client microphone or shows a denial toast.
        if (requestCode == REQUEST_PERMISSION_AND_RECORD) {
            for (int i = 0; i < grantResults.length; i++) {
                if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {// 允许录制
                        IScreenRecord recorder = getRecorder();
                        // The isRecording check avoids a second start if recording began while the
                        // permission dialog was open.
                        if (recorder != null && !recorder.isRecording()) {
                            recorder.start(true);
                        }
                    } else {//不允许录制
                        Toast.makeText(record.getContext(), R.string.controller__toast_audio_permission_denied, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The recorder is fetched again on each resume, so a connection made while the fragment
        // was paused is picked up here.
        IScreenRecord recorder = getRecorder();
        if (recorder != null) {
            // 设置录制状态监视器
            recorder.setStateListener(recordStateListener);
        }

        // Refreshes the buttons right away, because state changes that happened while paused
        // reached no listener.
        updateButtons();
    }

    @Override
    public void onPause() {
        super.onPause();

        IScreenRecord recorder = getRecorder();
        if (recorder != null) {
            // 取消设置媒体录制监视器
            recorder.setStateListener(null);
        }

        // Stops the time loop, which would otherwise keep reposting itself every 250 ms after the
        // fragment leaves the foreground.
        uiHandler.removeCallbacks(updateTimeRunnable);
    }

    // 是否使用客户端的麦克风
    private boolean useClientMic() {
        return prefs.getBoolean(PREFERENCE_KEY_USE_CLIENT_MIC, true);
    }

    // 设置是否使用客户端的麦克风
    private void setUseClientMic(boolean useClientMic) {
        // commit writes to disk before returning; the in-memory value read by useClientMic changes
        // immediately.
        prefs.edit().putBoolean(PREFERENCE_KEY_USE_CLIENT_MIC, useClientMic).commit();
    }

    /**
     * Returns null when there is no connection; every caller in this class checks for that before
     * using the recorder.
     */
    private IScreenRecord getRecorder() {
        IConnection conn = YK.getConnection();
        if (conn != null) {
            return conn.getScreenRecorder();
        }
        return null;
    }

    /**
     * Derives every button from the recorder's live state rather than from the callback that
     * triggered it, so one method serves all state changes. With no connection or no recorder it
     * leaves all views as they are. The picture-in-picture button is hidden only on Android
     * platforms, and nothing here makes it visible again.
     */
    private void updateButtons() {
        boolean inAndroidDevice = false;

        IConnection conn = YK.getConnection();
        if (conn != null) {
            IScreenRecord recorder = conn.getScreenRecorder();
            if (recorder != null) {
                if (recorder.isRecording()) {// 正在录制
                    // 停止录制按钮
                    record.setImageResource(R.drawable.controller__btn_record_stop);

                    // 暂停按钮
                    if (recorder.isPaused()) {// 已暂停录制
                        pause.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.controller__btn_record_resume, 0, 0);
                        pause.setText(R.string.controller__record_resume);
                    } else {
                        pause.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.controller__btn_record_pause, 0, 0);
                        pause.setText(R.string.controller__record_pause);
                    }

                    // 音源
                    audioSource.setEnabled(false);

                    // 时间更新线程
                    uiHandler.post(updateTimeRunnable);
                } else {// 未录制，显示开始录制按钮
                    record.setImageResource(R.drawable.controller__btn_record);

                    //显示播放按钮，回放上一次录制的视频
                    pause.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.controller__btn_playback, 0, 0);
                    pause.setText(R.string.controller__playback);

                    // 音源
                    audioSource.setEnabled(true);

                    // 时间
                    uiHandler.removeCallbacks(updateTimeRunnable);
                    // Removing the loop before resetting the text keeps a pending tick from
                    // overwriting the zero display.
                    timeTextView.setText("00:00");
                }

                //是否是安卓设备
                if (conn.isAndroidPlatform()) {
                    inAndroidDevice = true;
                }
            }
        }

        //Android设备不显示画中画按钮
        if (inAndroidDevice) selfie.setVisibility(View.GONE);
    }

    //录制视频时，时间框在更新
    private final Runnable updateTimeRunnable = new Runnable() {
        @Override
        public void run() {
            IScreenRecord recorder = getRecorder();
            if (recorder != null) {
                timeTextView.setText(Util.generateTime(recorder.getCurrentPosition()));
            }
            // Reposts itself every 250 ms, four refreshes a second, until removeCallbacks in
            // updateButtons or onPause cancels it. The repost happens even when no recorder
            // exists.
            uiHandler.postDelayed(this, 250);
        }
    };

    //录制视频时，按钮也在变
    //开始录制，暂停，恢复，结束，等状态
    private final OnRecordStateListener recordStateListener = new OnRecordStateListener() {
        @Override
        public void onStarted() {
            // Every state callback funnels into updateButtons on the main looper, because views
            // may only be touched from the UI thread.
            uiHandler.post(() -> updateButtons());
        }

        @Override
        public void onPaused() {
            uiHandler.post(() -> updateButtons());
        }

        @Override
        public void onResume() {
            uiHandler.post(() -> updateButtons());
        }

        @Override
        public void onStopped() {
            uiHandler.post(() -> updateButtons());
        }

        @Override
        public void onFailed() {
            uiHandler.post(() -> {
                updateButtons();
                Activity activity = getActivity();
                if (activity != null) {
                    // Anchored to the activity's content view, and skipped when the fragment is
                    // detached and getActivity returns null.
                    Snackbar.make(activity.findViewById(android.R.id.content), R.string.controller__toast_record_fail, Snackbar.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onCompleted(String filePath) {
            //无作用，未使用
        }
    };

    // 权限请求码
    private static final int REQUEST_PERMISSION_AND_RECORD = 126;
}
