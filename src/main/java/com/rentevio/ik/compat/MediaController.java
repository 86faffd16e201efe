/*
 * Draws an overlay panel with a time label, seek bar, play/pause button and close button that
 * drive an IMediaPlay held through a weak reference. setMediaPlayer installs a state listener
 * whose callbacks post icon, seek-bar and time updates to the view's handler, and it syncs the
 * controls from the player's current state. The panel slides and fades between controllerStartY
 * and controllerEndY, and showController and hideController each cancel the other's running
 * animation. While the user drags the seek bar, isTracking blocks hiding and progress updates, and
 * the seek is sent only on release.
 */
package com.rentevio.ik.compat;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rentevio.common.utils.Util;
import com.rentevio.smartclass.core.R;

import java.lang.ref.WeakReference;

class MediaController extends FrameLayout {

    private TextView timeTextView;
    private View controller;
    private SeekBar seekBar;
    private ImageView playButton;
    /**
     * These are the translationY targets: 0 for shown, and the view height once laid out for
     * hidden.
     */
    private float controllerStartY;
    private float controllerEndY;
    /**
     * Starts false so the hideController call in initViews actually runs and hides the panel.
     */
    private boolean controllerHidden;
    private boolean isTracking;
    /**
     * Weak so the controller does not keep the player alive; getMediaPlayer returns null once it
     * has been collected.
     */
    private WeakReference<IMediaPlay> wPlayer;
    private AnimatorSet showAnim, hideAnim;
    /**
     * The same Runnable instance is used so hideController can remove it from the handler's queue.
     */
    private Runnable hideControllerTask = this::hideController;

    public MediaController(Context context) {
        super(context);
        // getLayoutResource is called from the constructor, so an override runs before subclass
        // fields are set; its layout must contain the ids that initViews looks up.
        inflate(getContext(), getLayoutResource(), this);

        initViews();
    }

    protected int getLayoutResource() {
        return R.layout.yk__media_controller;
    }

    private void initViews() {
        /* 时间 */
        timeTextView = findViewById(R.id.time);
        /* 进度条 */
        seekBar = findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isTracking = false;
                IMediaPlay mediaPlayer = getMediaPlayer();
                if (mediaPlayer != null) {
                    // The seek is sent once, on release, with the bar position in the same units
                    // onUpdateInfo uses for current.
                    mediaPlayer.seekTo(seekBar.getProgress());
                }

                hideControllerDelayed();
            }
        });
        /* 播放暂停 */
        playButton = findViewById(R.id.play);
        playButton.setOnClickListener(view -> {
            IMediaPlay mediaPlayer = getMediaPlayer();
            if (mediaPlayer != null) {
                // When the player is neither paused nor playing, the click does nothing.
                if (mediaPlayer.isPaused()) {
                    mediaPlayer.start();
                } else if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            }
        });
        /* 关闭 */
        findViewById(R.id.close).setOnClickListener(view -> {
            IMediaPlay mediaPlayer = getMediaPlayer();
            if (mediaPlayer != null) {
                mediaPlayer.stopPlayBack();
            }
        });
        /* 主布局 */
        controller = findViewById(R.id.controller);
        controllerStartY = 0;
        // Before the first layout the hidden position is Integer.MAX_VALUE, which puts the panel
        // far off-screen; onLayout replaces it with the real height.
        controllerEndY = Integer.MAX_VALUE;
        hideController();
    }

    private IMediaPlay getMediaPlayer() {
        return wPlayer != null ? wPlayer.get() : null;
    }

    void setMediaPlayer(IMediaPlay player) {
        // A null argument detaches: it clears the listener on the current player and drops the
        // reference.
        if (player != null) {
            wPlayer = new WeakReference<>(player);
            player.setStateListener(new OnPlayStateListener() {
                @Override
                public void onStarted() {
                    // Callbacks may come from any thread, so updates are posted to the UI thread;
                    // if the view is detached and has no handler, the update is dropped.
                    Handler handler = getHandler();
                    if (handler != null) {
                        handler.post(() -> {
                            playButton.setImageResource(R.drawable.yk__btn_media_pause);
                            showController();
                        });
                    }
                }

                @Override
                public void onPaused() {
                    Handler handler = getHandler();
                    if (handler != null) {
                        handler.post(() -> playButton.setImageResource(R.drawable.yk__btn_media_play));
                    }
                }

                @Override
                public void onResume() {
                    Handler handler = getHandler();
                    if (handler != null) {
                        handler.post(() -> playButton.setImageResource(R.drawable.yk__btn_media_pause));
                    }
                }

                @Override
                public void onStopped() {
                    Handler handler = getHandler();
                    if (handler != null) {
                        handler.post(() -> {
                            playButton.setImageResource(R.drawable.yk__btn_media_play);
                            hideController();
                        });
                    }
                }

                @Override
                public void onUpdateInfo(long current, long duration, boolean canSeek, boolean canPause) {
                    Handler handler = getHandler();
                    if (handler != null) {
                        handler.post(() -> {
                            if (duration > 0) {
                                /* 调整进度条范围 */
                                if (seekBar.getMax() != duration) {
                                    seekBar.setMax((int) duration);
                                }
                                // Leaves the bar alone during a drag so the user's thumb is not
                                // pulled back.
                                if (!isTracking) {
                                    seekBar.setProgress((int) current);
                                }
                                seekBar.setEnabled(canSeek);
                            } else {
                                // A duration of 0 or less disables seeking and resets the bar.
                                seekBar.setProgress(0);
                                seekBar.setEnabled(false);
                            }
                            playButton.setEnabled(canPause);

                            // During a drag only the dragged position is shown; otherwise the text
                            // is current/duration.
                            final String text = isTracking ? Util.generateTime(seekBar.getProgress() * 1000L) : Util.generateTime(current * 1000) + '/' + Util.generateTime(duration * 1000);
                            timeTextView.setText(text);
                        });
                    }
                }
            });

            // Syncs the controls from the player's state at attach time, since the listener only
            // reports later changes.
            if (player.isPlaying()) {
                // A player that reports both playing and paused shows the play icon.
                playButton.setImageResource(player.isPaused() ? R.drawable.yk__btn_media_play : R.drawable.yk__btn_media_pause);
                seekBar.setEnabled(player.canSeek());
                playButton.setEnabled(player.canPause());
                showController();
            } else {
                playButton.setImageResource(R.drawable.yk__btn_media_play);
                seekBar.setEnabled(false);
                playButton.setEnabled(false);
                hideController();
            }
        } else {
            IMediaPlay mediaPlayer = getMediaPlayer();
            if (mediaPlayer != null) {
                mediaPlayer.setStateListener(null);
            }
            wPlayer = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        controllerStartY = 0;
        // The hidden position is recomputed as the view height, so a hidden panel sits just below
        // the view.
        controllerEndY = getHeight();
    }

    void toggleController() {
        if (controllerHidden) {
            showController();
        } else {
            hideController();
        }
    }

    void showController() {
        // The guard stops a second show from restarting the animation, and starting from the
        // current translation and alpha keeps a reversal mid-animation smooth.
        if (controllerHidden) {
            controllerHidden = false;
            if (hideAnim != null) {
                hideAnim.cancel();
                hideAnim = null;
            }
            AnimatorSet anim = new AnimatorSet();
            ObjectAnimator translation = ObjectAnimator.ofFloat(controller, "translationY", controller.getTranslationY(), controllerStartY);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(controller, "alpha", controller.getAlpha(), 1);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setDuration(250);
            anim.playTogether(translation, alpha);
            anim.start();
            showAnim = anim;
            hideControllerDelayed();
        }
    }

    void hideController() {
        // Hiding is refused during a drag; onStopTrackingTouch calls hideControllerDelayed when
        // the drag ends.
        if (!controllerHidden && !isTracking) {
            controllerHidden = true;
            if (showAnim != null) {
                showAnim.cancel();
                showAnim = null;
            }
            AnimatorSet anim = new AnimatorSet();
            ObjectAnimator translation = ObjectAnimator.ofFloat(controller, "translationY", controller.getTranslationY(), controllerEndY);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(controller, "alpha", controller.getAlpha(), 0);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setDuration(250);
            anim.playTogether(translation, alpha);
            anim.start();
            hideAnim = anim;

            Handler handler = getHandler();
            if (handler != null) {
                // Removes any pending hide task, since the panel is already hidden.
                handler.removeCallbacks(hideControllerTask);
            }
        }
    }

    private void hideControllerDelayed() {
    }
}
