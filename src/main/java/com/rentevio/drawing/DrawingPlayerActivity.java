/*
 * Shows a recorded drawing replay full screen on a disabled DrawingView, with a seek bar and
 * labels for elapsed and total time. Playback starts once the view has a non-zero size, either
 * from a layout change or from onStart. It restarts with a new player when the view's size changes
 * and stops in onStop. The player's callbacks drive progress polling: onPrepared sets the bar
 * range and starts updateProgress on the view's handler, and completion, stop and error remove it.
 * Releasing the seek bar while playing seeks the player to the bar's millisecond value.
 */
package com.rentevio.drawing;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Locale;

/**
 * 涂鸦回放
 */
public class DrawingPlayerActivity extends AppCompatActivity implements View.OnLayoutChangeListener,
        DrawingPlayer.OnPlayerStateListener,
        SeekBar.OnSeekBarChangeListener {

    private DrawingView drawingView;
    private SeekBar seekBar;
    private TextView minLabel;
    private TextView maxLabel;

    /**
     * A new player is made for each start and dropped in stopPlayback.
     */
    private DrawingPlayer player;
    private Uri uri;

    /**
     * Null until the first onPrepared, which is why onStoped and onError check it.
     */
    private Handler handler;

    /**
     * Polls every 300 ms on the view's handler and reschedules itself while the player plays.
     * Once the player stops it pins the bar at its maximum and polls no more.
     */
    private final Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                // Progress is in milliseconds, the same unit as the bar's maximum.
                seekBar.setProgress((int) player.getCurrentPosition());
                minLabel.setText(format(player.getCurrentPosition()));
                handler.postDelayed(this, 300);
            } else {
                seekBar.setProgress(seekBar.getMax());
                minLabel.setText(format(seekBar.getMax()));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_drawing_player);

        drawingView = findViewById(R.id.drawingView);
        drawingView.setEnabled(false);
        drawingView.addOnLayoutChangeListener(this);

        seekBar = findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);

        minLabel = findViewById(R.id.min);
        maxLabel = findViewById(R.id.max);

        // Used only when the next player is created, so a new intent does not replace a replay
        // already running.
        uri = getIntent().getData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        uri = intent.getData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        drawingView.removeOnLayoutChangeListener(this);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Zero-size layouts are ignored. A size change builds a new player, which replays from the
        // beginning at the new scale.
        if (drawingView.getWidth() > 0 && drawingView.getHeight() > 0) {
            if (!isPlaying()) {
                startPlayback();
            } else if (player.getWidth() != drawingView.getWidth()
                    || player.getHeight() != drawingView.getHeight()) {
                // 画板参数发生了变化，更新之
                stopPlayback();
                startPlayback();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Needed after onStop has dropped the player, because an already laid-out view may not
        // report a layout change again.
        if (!isPlaying() && drawingView.getWidth() > 0 && drawingView.getHeight() > 0) {
            startPlayback();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Blocks until the worker has stopped, and onStoped fires before this returns.
        stopPlayback();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (isPlaying()) {
            player.seekTo(seekBar.getProgress());
        }
    }


    @Override
    public void onPrepared(DrawingPlayer player) {
        // The duration in milliseconds becomes the bar's range, cast to int.
        seekBar.setMax((int) player.getDuration());
        maxLabel.setText(format(player.getDuration()));
        // The view is attached by the time a player is prepared, so its handler is available here.
        handler = drawingView.getHandler();
        handler.postDelayed(updateProgress, 300);
        updateProgress.run();
    }

    @Override
    public void onCompletion(DrawingPlayer player) {
        // Stops the scheduled polling, then updates the bar once more.
        handler.removeCallbacks(updateProgress);
        updateProgress.run();
    }

    @Override
    public void onStoped(DrawingPlayer player) {
        // 播放器可能在准备完成之前就被停止，此时 handler 尚未获取
        if (handler != null) {
            handler.removeCallbacks(updateProgress);
            updateProgress.run();
        }
    }

    @Override
    public void onError(DrawingPlayer player) {
        if (handler != null) {
            handler.removeCallbacks(updateProgress);
        }
        Toast.makeText(this, R.string.drawing_player_error, Toast.LENGTH_SHORT).show();
    }

    private boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Needs a non-null data URI; its path is read as a local file path.
     */
    private void startPlayback() {
        if (player == null) {
            player = new DrawingPlayer(new File(uri.getPath()));
            player.setDrawingView(drawingView)
                    .setOnPlayerStateListener(this)
                    .start();
        }
    }

    private void stopPlayback() {
        if (player != null) {
            player.stopPlayback();
            player = null;
        }
    }

    /**
     * Example: 3725000 ms is 3725 s, shown as 01:02:05; 65000 ms is shown as 01:05. Locale.US
     * keeps the digits ASCII.
     */
    private String format(long ms) {
        int s = (int) (ms / 1000);
        int sec = s % 60;
        int min = (s / 60) % 60;
        int hou = s / 60 / 60;
        if (hou > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hou, min, sec);
        } else {
            return String.format(Locale.US, "%02d:%02d", min, sec);
        }
    }
}
