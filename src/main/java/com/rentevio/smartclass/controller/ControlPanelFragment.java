/*
 * Remote-control panel for the connected display, with two layouts picked at attach time from
 * whether the connection reports an Android platform. The Android layout sends back, home and
 * recent key events; the other layout offers a soft keyboard, close window, PPT fullscreen and a
 * D-pad, and most of its buttons first hide the panel through MainActivity. Both layouts share a
 * volume seek bar and a mute icon that stay in sync with the display, which pushes volume changes
 * back through a listener. The RemoteDisplay comes from MainActivity in onAttach, and every action
 * checks it for null first.
 */
package com.rentevio.smartclass.controller;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.rentevio.common.utils.Util;
import com.rentevio.ik.compat.IConnection;
import com.rentevio.ik.compat.IMediaLive;
import com.rentevio.ik.compat.IMediaPlay;
import com.rentevio.ik.compat.IPPTControl;
import com.rentevio.ik.compat.ITools;
import com.rentevio.ik.compat.RemoteDisplay;
import com.rentevio.ik.compat.YK;
import com.rentevio.smartclass.BaseFragment;

public class ControlPanelFragment extends BaseFragment {
    private boolean androidPlatform;
    private RemoteDisplay display;
    private ImageView volume;
    private SeekBar seekBar;
    private Button keyboard;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        {
            IConnection connection = YK.getConnection();
            // Read once per attach; if the connection later changes platform, the layout does not
            // change until the fragment is attached again.
            androidPlatform = connection != null && connection.isAndroidPlatform();
        }
        // If the host is not MainActivity, display stays null and every control quietly does
        // nothing.
        if (context instanceof MainActivity) {
            display = ((MainActivity) context).getRemoteDisplay();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if (androidPlatform) {
            view = inflater.inflate(R.layout.controller__fragment_control_panel_android, container, false);
            view.findViewById(R.id.back).setOnClickListener(v -> {
                if (display != null) display.sendKeyEvent(KeyEvent.KEYCODE_BACK);
            });
            view.findViewById(R.id.home).setOnClickListener(v -> {
                if (display != null) display.sendKeyEvent(KeyEvent.KEYCODE_HOME);
            });
            view.findViewById(R.id.recent).setOnClickListener(v -> {
                // This button sends key code 0.
                if (display != null) display.sendKeyEvent(0);
            });
        } else {
            view = inflater.inflate(R.layout.controller__fragment_control_panel, container, false);
            keyboard = (Button) view.findViewById(R.id.keyboard);
            // Hides the panel first, then opens the soft input 500 ms later on the display's
            // handler; no handler means no keyboard.
            keyboard.setOnClickListener(v -> {
                dismiss();

                if (display != null && display.getHandler() != null) {
                    display.getHandler().postDelayed(() -> display.showSoftInput(), 500);
                }
            });
            Drawable drawable = Util.getTintDrawable(view.getContext(), R.mipmap.controller__ic_keyboard, R.color.ikColorAccent);
            keyboard.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

            Button close = (Button) view.findViewById(R.id.close);
            drawable = Util.getTintDrawable(view.getContext(), R.mipmap.controller__ic_close, R.color.ikColorAccent);
            close.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            close.setOnClickListener(v -> {
                dismiss();

                if (display != null) display.closeWindow();
            });

            // Only acts when a connection is live and its PPT control reports a presentation open.
            view.findViewById(R.id.fullscreen).setOnClickListener(v -> {
                dismiss();

                IConnection connection = YK.getConnection();
                if (connection != null && connection.isConnected()) {
                    IPPTControl pptControl = connection.getPPTControl();
                    if (pptControl != null && pptControl.isOpened()) {
                        pptControl.showFullscreen();
                    }
                }
            });

            view.findViewById(R.id.dpadLeft).setOnClickListener(v -> {
                if (display != null) display.dpadLeft();
            });
            view.findViewById(R.id.dpadUp).setOnClickListener(v -> {
                if (display != null) display.dpadUp();
            });
            view.findViewById(R.id.dpadRight).setOnClickListener(v -> {
                if (display != null) display.dpadRight();
            });
            view.findViewById(R.id.dpadDown).setOnClickListener(v -> {
                if (display != null) display.dpadDown();
            });
        }

        volume = (ImageView) view.findViewById(R.id.volume);
        // The icon always sets volume to 0; it does not toggle back to the previous level.
        volume.setOnClickListener(v -> setVolume(0));

        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        // Volume is sent only when the user lets go of the thumb, not on every progress step while
        // dragging.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress();
                setVolume(value);
            }
        });
        // The initial position comes from the display, or 0 without one, and the icon matches it.
        seekBar.setProgress(getVolume());
        if (seekBar.getProgress() == 0) {
            volume.setImageResource(R.mipmap.controller__ic_volume_close);
        } else {
            volume.setImageResource(R.mipmap.controller__ic_volume_open);
        }

        if (display != null) {
            // Changes reported by the display move the seek bar and icon without calling setVolume
            // again, so no value is echoed back.
            display.setOnVolumeChangedListener(volume -> updateVolumeUI(volume));
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // keyboard is set only in the non-Android layout, so this check runs only for that layout.
        if (keyboard != null && display != null) {
            boolean isMediaActivated = false;
            IConnection connection = YK.getConnection();
            if (connection != null) {
                IMediaLive mediaLive = connection.getMediaLiveStudio();
                if (mediaLive != null && (mediaLive.isMiracastActivated() || mediaLive.isCameraLiveActivated())) {
                    isMediaActivated = true;
                }
                IMediaPlay mediaPlay = connection.getMediaPlayer();
                if (mediaPlay != null && mediaPlay.isPlaying()) {
                    isMediaActivated = true;
                }
            }
            ITools tools = display.getTools();
            // The keyboard button is disabled when the tools are unavailable, a brush, spot, glass
            // or drawing board tool is open, or a mirroring cast, camera live or media playback is
            // active; otherwise it is re-enabled on each resume.
            if (tools == null || tools.isBrushOpened() || tools.isSpotOpened() || tools.isGlassOpened() ||
                    tools.isDrawingBoardOpened() || isMediaActivated) {
                keyboard.setEnabled(false);
            } else {
                keyboard.setEnabled(true);
            }
        }
    }

    private int getVolume() {
        if (display != null) {
            return display.getVolume();
        }
        return 0;
    }

    /**
     * The UI is updated even without a display, so the slider keeps the value the user picked.
     */
    private void setVolume(int value) {
        if (display != null) {
            display.setVolume(value);
        }
        updateVolumeUI(value);
    }

    private void updateVolumeUI(int volume) {
        // The icon is chosen from the seek bar's stored progress, which the seek bar limits to its
        // range, rather than from the raw argument.
        seekBar.setProgress(volume);
        if (seekBar.getProgress() == 0) {
            this.volume.setImageResource(R.mipmap.controller__ic_volume_close);
        } else {
            this.volume.setImageResource(R.mipmap.controller__ic_volume_open);
        }
    }

    private void dismiss() {
        // Uses the keyboard button's context to reach MainActivity; it is called only from
        // handlers in the non-Android layout, where keyboard is set.
        Context context = keyboard.getContext();
        if (context instanceof MainActivity) {
            MainActivity activity = (MainActivity) context;
            activity.hideControlPannel();
        }
    }
}
