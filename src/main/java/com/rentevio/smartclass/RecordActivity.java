/*
 * Full-screen recorder that captures audio through the shared AudioRecorder and writes the encoded
 * stream into an MPEG-4 file with MediaMuxer. The record button cycles through three roles: start
 * recording (after asking for storage and microphone permission), stop it, and play back the
 * finished file. AudioRecorder drives the muxer through the listener callbacks: onStreamStarted
 * creates the file and the track, onStreamData writes samples with timestamps shifted to begin at
 * zero, and onStreamStoped releases the muxer and publishes the file Uri. The running flag guards
 * start and stop against repeats, and the Ok button returns the Uri to the caller as the activity
 * result.
 */
package com.rentevio.smartclass;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaMuxer.OutputFormat;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.common.utils.Util;
import com.rentevio.media.AudioRecorder;
import com.rentevio.smartclass.core.R;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RecordActivity extends BaseActivity implements AudioRecorder.OnStreamListener {
    private static final String TAG = "录音机";

    private static final int REQUEST_PERMISSIONS = 1;

    /**
     * Permissions still missing, collected by startRecord and cleared before each request so
     * entries never carry over from an earlier attempt.
     */
    private final List<String> permissionList = new ArrayList<>();
    /**
     * True between a successful startRecord and stopRecord; getAndSet on it makes repeated calls,
     * such as a stop from the button and another from onDestroy, act only once.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    private TextView mRecordTimeTextView;
    private ImageView mRecordButton;
    private ImageView mCancel;
    private ImageView mOk;
    private Uri mResultUri; // 录音文件URI

    private File audioFile;
    private MediaMuxer mediaMuxer;
    /**
     * Timestamp of the first sample written, in microseconds; -1 from onStreamStarted until the
     * first sample arrives.
     */
    private long audioStartPTS;
    private long audioCurrentPTS; // 音频当前时间戳
    /**
     * If the muxer cannot be created it stays -1, and onStreamData then drops every sample of that
     * stream.
     */
    private int audioTrack = -1; // 音频轨：-1未设置，
    /**
     * Reused for every sample, so it only ever holds the offset, size, time and flags of the
     * latest write.
     */
    private final MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();

    /**
     * Refreshes the elapsed-time label once per second and stops rescheduling itself as soon as
     * running turns false.
     */
    private final Runnable updateTimeTask = new Runnable() {
        @Override
        public void run() {
            if (isRecording()) {
                // Timestamps are in microseconds, so dividing by 1000 gives milliseconds: start
                // 2,000,000 and current 5,500,000 give 3500 ms. Before the first sample both are
                // -1, which gives 0.
                long duration = (audioCurrentPTS - audioStartPTS) / 1000L; // 毫秒
                mRecordTimeTextView.setText(Util.generateTime(duration));
                getUiHandler().postDelayed(this, 1000L);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.md_blue_grey_500)));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.core__activity_record);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Locks the orientation to whichever side is longer at creation, so the screen does not
        // rotate while recording.
        if (dm.widthPixels > dm.heightPixels) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mRecordTimeTextView = findViewById(R.id.time);
        mRecordButton = findViewById(R.id.record);
        mCancel = findViewById(R.id.cancel);
        mOk = findViewById(R.id.ok);

        // Once a recording has produced a file the button plays it; otherwise it toggles
        // recording.
        mRecordButton.setOnClickListener(v -> {
            if (mResultUri != null) {
                // 播放录音
                CFileProvider.openUri(v.getContext(), mResultUri);
            } else if (isRecording()) {
                stopRecord();
            } else {
                startRecord();
            }
        });
        // Only this screen's state is reset; the file already written is left on disk and the next
        // recording gets a new name.
        mCancel.setOnClickListener(v -> {
            mResultUri = null;
            mCancel.setVisibility(View.GONE);
            mOk.setVisibility(View.GONE);
            mRecordButton.setImageResource(R.drawable.core__camera_video_start);
            mRecordTimeTextView.setText(Util.generateTime(0L));
        });
        // Ok is made visible only after a recording produced a Uri, which is returned as the
        // intent data.
        mOk.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setData(mResultUri);
            setResult(Activity.RESULT_OK, intent);
            finish();
        });

        updateTimeTask.run();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the volume keys, so they neither change the volume nor reach the
        // default handling while this screen is in front.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops an active recording so the recorder and muxer are released when the screen goes
        // away; does nothing if not recording.
        stopRecord();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any denied permission closes the screen; when all are granted, the start that triggered
        // the request is retried.
        if (requestCode == REQUEST_PERMISSIONS) {
            // 检查授权情况
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    finish();
                    return;
                }
            }
            // 授权完成
            startRecord();
        }
    }

    private boolean isRecording() {
        return running.get();
    }

    private void startRecord() {
        // Missing permissions cause one request and an early return; startRecord is called again
        // from onRequestPermissionsResult once they are granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.RECORD_AUDIO);
        }
        if (permissionList.size() > 0) {
            String[] permissions = new String[permissionList.size()];
            permissionList.toArray(permissions);
            permissionList.clear();
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
            return;
        }

        // 开始录音
        if (!running.getAndSet(true)) {
            AudioRecorder audioRecorder = AudioRecorder.getInstance();
            audioRecorder.start(this);

            // Clears the previous result so the button acts as stop, not playback, during this
            // recording.
            mResultUri = null;
            mRecordButton.setImageResource(R.drawable.core__camera_video_stop);
            mRecordTimeTextView.setText(Util.generateTime(0L));
            updateTimeTask.run();
        }
    }

    private void stopRecord() {
        if (running.getAndSet(false)) {
            AudioRecorder audioRecorder = AudioRecorder.getInstance();
            audioRecorder.stop(this);

            // mResultUri is set by onStreamStoped only when the muxer was released without error;
            // with a file, cancel and Ok appear and the button switches to playback, otherwise it
            // returns to the start icon.
            if (mResultUri != null) {
                mCancel.setVisibility(View.VISIBLE);
                mOk.setVisibility(View.VISIBLE);
                mRecordButton.setImageResource(R.drawable.core__media_playback);
            } else {
                mRecordButton.setImageResource(R.drawable.core__camera_video_start);
            }
        }
    }

    @Override
    public void onStreamStarted(AudioRecorder recorder, MediaFormat format) {
        mResultUri = null;
        // Reset for each stream: -1 marks that no sample has been seen and no track exists yet.
        audioStartPTS = -1;
        audioCurrentPTS = -1;
        audioTrack = -1;
        File dir = Config.getFilesDir(this, "AudioRecords");
        // If the directory cannot be made, the track stays -1 and mediaMuxer is not replaced, so
        // the stream's data is ignored.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "创建目录失败");
            return;
        }
        // Named from Util.addDateTime with an .m4a suffix to match the MPEG-4 container.
        audioFile = new File(dir, Util.addDateTime(null) + ".m4a");

        try {
            // addTrack must come before start, because MediaMuxer accepts no new tracks once
            // started.
            mediaMuxer = new MediaMuxer(audioFile.getAbsolutePath(), OutputFormat.MUXER_OUTPUT_MPEG_4);
            // 音频轨
            audioTrack = mediaMuxer.addTrack(format);
            mediaMuxer.start();
        } catch (IOException e) {
            e.printStackTrace();

            Log.e(TAG, "录音失败");
        }
    }

    @Override
    public void onStreamData(AudioRecorder recorder, byte[] buffer, int offset, int numBytes, long presentationTimeUs, int flags) {
        if (audioTrack != -1) {
            // The first sample sets the zero point and each sample is written at its offset from
            // it: PTS 1,000,000 then 1,023,220 are written as 0 and 23,220 µs.
            if (audioStartPTS == -1) {
                audioStartPTS = presentationTimeUs;
            }
            audioCurrentPTS = presentationTimeUs;

            // The wrap covers the whole array; offset and numBytes in audioInfo pick the part the
            // muxer reads.
            ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
            audioInfo.set(offset, numBytes, audioCurrentPTS - audioStartPTS, flags);
            mediaMuxer.writeSampleData(audioTrack, byteBuffer, audioInfo);
        }
    }

    @Override
    public void onStreamStoped(AudioRecorder recorder) {
        if (mediaMuxer != null) {
            try {
                // Release finalizes the MP4; only then is the file exposed as the result, and on
                // any exception the partial file is deleted instead.
                mediaMuxer.release();
                mResultUri = Uri.fromFile(audioFile);
            } catch (Exception e) {
                e.printStackTrace();

                FileUtil.deleteFile(audioFile);
                mResultUri = null;
            }
            // Cleared in both cases, so a second stop callback does nothing.
            mediaMuxer = null;
        }
    }
}
