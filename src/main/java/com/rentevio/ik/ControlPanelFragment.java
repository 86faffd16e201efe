/*
 * Remote-control panel that turns taps into key messages and volume changes for the current
 * Controller. The Controller's isAndroidLayout flag, read in a(Context), picks one of two layouts:
 * an Android-style one with back, home and recent keys, or one with a keyboard button, a
 * full-screen button and KeyButton keys found by a recursive scan. Keyboard and full-screen
 * toggles go to child fragments implementing ControlPanelCallback, stopping at the first that
 * handles them.
 */
package com.rentevio.ik;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.rentevio.common.util.CommonUtils;
import com.rentevio.ik.msg.MsgKeyEvent;
import com.rentevio.ik.msg.MsgKeyEventEx;
import com.rentevio.ik.widget.KeyButton;

import java.util.List;

public class ControlPanelFragment extends BaseFragment implements View.OnClickListener {
    private boolean useAndroidLayout;
    private SeekBar volumeSeekBar;
    private ImageView volumeIcon;
    private Button keyboardButton;

    /**
     * Stores the layout choice; with no Controller it stays false, and because view creation only
     * reads this field, the non-Android layout is built.
     */
    @Override
    public void a(Context context) {
        super.a(context);
        Controller controller = AppConfig.getController();
        useAndroidLayout = controller != null && controller.isAndroidLayout();
    }

    @Override
    protected void updateKeyboardState(Controller controller) {
        super.updateKeyboardState(controller);
        // keyboardButton is only assigned in the non-Android layout, so it stays null otherwise;
        // it is enabled only while connected and none of locked, muted, screen off, loading or
        // busy holds.
        if (keyboardButton != null) {
            keyboardButton.setEnabled(controller.isConnected()
                                      && !controller.isLocked()
                                      && !controller.isMuted()
                                      && !controller.isScreenOff()
                                      && !controller.isLoading()
                                      && !controller.isBusy());
        }
    }

    /**
     * Walks the view tree depth-first and makes this fragment the click listener of every
     * KeyButton. Each KeyButton except key code 115 gets resid as its background: 0 below
     * Lollipop, which clears the background, otherwise the ripple attribute.
     */
    private void setupKeyListeners(ViewGroup group) {
        int count = group.getChildCount();
        int resid = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? 0 : AppResources.attr.rentevio__ripple;
        for (int i = 0; i < count; i++) {
            View v = group.getChildAt(i);
            if (v instanceof ViewGroup) {
                setupKeyListeners((ViewGroup) v);
            } else if (v instanceof KeyButton) {
                v.setOnClickListener(this);
                KeyButton key = (KeyButton) v;
                // 全屏键比较特殊
                if(key.getKeyCode() != 115) {
                    // 在KITKAT及更低版本无ripple效果
                    v.setBackgroundResource(resid);
                }
            }
        }
    }

    /**
     * Falls back to 0, shown with the muted icon, when no Controller exists.
     */
    private int getSavedVolume() {
        Controller c = AppConfig.getController();
        return c != null ? c.getVolume() : 0;
    }

    /**
     * Fragments that are not ControlPanelCallback are skipped; if none returns true, the toggle
     * has no effect.
     */
    private void dispatchKeyboardToggle() {
        List<android.support.v4.app.g> fList = s().c();
        if (fList != null) {
            for (android.support.v4.app.g fragment : fList) {
                if (fragment instanceof ControlPanelCallback) {
                    ControlPanelCallback cb = (ControlPanelCallback) fragment;
                    // 切换键盘显示状态，第一个处理了的子页面即停止
                    if (cb.canHandleKeyboard()) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Same first-handler-wins loop as dispatchKeyboardToggle, asking canHandleFullscreen instead.
     */
    private void dispatchFullscreenToggle() {
        List<android.support.v4.app.g> fList = s().c();
        if (fList != null) {
            for (android.support.v4.app.g fragment : fList) {
                if (fragment instanceof ControlPanelCallback) {
                    ControlPanelCallback cb = (ControlPanelCallback) fragment;
                    // 全屏/取消全屏，第一个处理了的子页面即停止
                    if (cb.canHandleFullscreen()) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returning true claims the event and stops the loop, so fragments earlier in the list take
     * priority.
     */
    public interface ControlPanelCallback {
        boolean canHandleKeyboard();

        boolean canHandleFullscreen();
    }

    /**
     * Each layout must contain the volume and seekBar ids, or the shared volume wiring at the end
     * throws NullPointerException.
     */
    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = null;
        if (useAndroidLayout) {
            v = inflater.inflate(AppResources.layout.rentevio__fragment_control_panel_android, container, false);
            v.findViewById(AppResources.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendKeyCode(KeyEvent.KEYCODE_BACK);
                }
            });
            v.findViewById(AppResources.id.home).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendKeyCode(KeyEvent.KEYCODE_HOME);
                }
            });
            v.findViewById(AppResources.id.recent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onClick ignores codes of 0 or below, but this path calls sendKeyCode
                    // directly, so 0 is still sent.
                    sendKeyCode(0);
                }
            });
        }
        // 非安卓平台
        else {
            v = inflater.inflate(AppResources.layout.rentevio__fragment_control_panel, container, false);
            keyboardButton = (Button) v.findViewById(AppResources.id.keyboard);
            keyboardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchKeyboardToggle();
                }
            });
            Drawable drawable = CommonUtils.getTintedDrawable(v.getContext(), AppResources.drawable.rentevio__ic_keyboard, AppResources.color.ikColorAccent);
            keyboardButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            Button closeButton = (Button) v.findViewById(AppResources.id.close);
            drawable = CommonUtils.getTintedDrawable(v.getContext(), AppResources.drawable.rentevio__ic_close, AppResources.color.ikColorAccent);
            closeButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            v.findViewById(AppResources.id.fullscreen).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Child fragments are told first, then the Controller toggles its own
                    // full-screen state.
                    dispatchFullscreenToggle();
                    Controller controller = AppConfig.getController();
                    if (controller != null) {
                        controller.toggleFullscreen();
                    }
                }
            });

            // Runs after the listeners above, so any KeyButton among those views ends up with this
            // fragment's onClick instead.
            setupKeyListeners((ViewGroup) v);
        }

        volumeIcon = (ImageView) v.findViewById(AppResources.id.volume);
        volumeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVolume(0);
            }
        });
        volumeSeekBar = (SeekBar) v.findViewById(AppResources.id.seekBar);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The volume is sent only when the drag ends, so one drag makes a single Controller
            // call.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setVolume(seekBar.getProgress());
            }
        });
        // The bar starts at the saved volume; the icon then follows its actual progress, e.g. 0
        // shows the closed-volume icon.
        volumeSeekBar.setProgress(getSavedVolume());
        volumeIcon.setImageResource(volumeSeekBar.getProgress() == 0 ? AppResources.drawable.rentevio__ic_volume_close :
                AppResources.drawable.rentevio__ic_volume_open);
        return v;
    }

    /**
     * The bar and icon always move, even with no Controller. The icon reads getProgress after
     * setProgress, so a value the SeekBar clamps decides the icon; the empty onProgressChanged
     * keeps this from looping.
     */
    private void setVolume(int volume) {
        Controller controller = AppConfig.getController();
        if (controller != null) {
            controller.setVolume(volume);
        }
        volumeSeekBar.setProgress(volume);
        volumeIcon.setImageResource(volumeSeekBar.getProgress() == 0 ? AppResources.drawable.rentevio__ic_volume_close :
                AppResources.drawable.rentevio__ic_volume_open);
    }

    /**
     * Plain key message with no modifier flags, used by the Android layout's back, home and recent
     * buttons.
     */
    private void sendKeyCode(int keyCode) {
        sendMessage(new MsgKeyEvent(keyCode));
    }

    @Override
    public void onClick(View v) {
        if (v instanceof KeyButton) {
            KeyButton k = (KeyButton) v;
            int c = k.getKeyCode();
            // Only positive key codes are sent; a KeyButton with code 0 or below does nothing.
            if (c > 0) {
                // Each enabled modifier sets its flag on the one message, e.g. shift and ctrl both
                // on gives a message with both flags.
                MsgKeyEventEx msg = new MsgKeyEventEx(c);
                if (k.isShiftEnabled()) {
                    msg.setShiftFlag();
                }
                if (k.isCtrlEnabled()) {
                    msg.setCtrlFlag();
                }
                if (k.isAltEnabled()) {
                    msg.setAltFlag();
                }
                sendMessage(msg);
                // 全屏键比较特殊
                if (c == 115) {
                    // Sent to the remote first, then offered to child fragments; unlike the
                    // full-screen button listener, this path does not call toggleFullscreen on the
                    // Controller.
                    dispatchFullscreenToggle();
                }
            }
        }
    }
}
