/*
 * Image button that sends key presses: it reads a key code, modifier flags and a repeat switch
 * from XML attributes and exposes them through KeyButton. A touch listener drives repeatRunnable:
 * each press arms it for 500 ms, and if keyRepeat is set and the button is still held, the stored
 * click listener then fires every 50 ms until release or cancel. The listener returns false, so
 * the normal View click still reaches the same listener on a tap. Long-click listeners are
 * ignored.
 */
package com.rentevio.ik.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.support.v7.widget.o;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rentevio.ik.AppResources;

import java.lang.ref.SoftReference;

/**
 * 无状态的按键
 *
 */
public class KeyImageButton extends o implements KeyButton {
    private View.OnClickListener clickListener;
    /**
     * Calls the listener through a SoftReference to this button, so a repeat runs only while the
     * button can be resolved.
     */
    private final ClickDispatcher clickRunnable = new ClickDispatcher(this);
    // 重复点击
    private final Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            // The first run after a press only sets repeating and waits 500 ms; later runs click.
            // Holding 600 ms gives clicks at 500, 550 and 600 ms.
            if (repeating) {
                // Without keyRepeat the chain ends at its first timed run, so holding adds no
                // clicks beyond the normal tap click.
                if (!keyRepeat) {
                    return;
                }
                clickRunnable.run();
                // getHandler() is null once the view is detached, and the repeat then stops.
                if (getHandler() == null) return;
                getHandler().postAtTime(this, SystemClock.uptimeMillis() + 50);
            } else {
                repeating = true;
                getHandler().postAtTime(this, SystemClock.uptimeMillis() + 500);
            }
        }
    };

    private boolean repeating;

    private int keyCode, keyFlags;

    private boolean keyRepeat;

    public KeyImageButton(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public KeyImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public KeyImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Each attribute falls back to 0, 0 or false; the one-argument constructor passes no
            // attrs, so all three keep their defaults.
            TypedArray a = context.obtainStyledAttributes(attrs, AppResources.styleable.KeyButtonView, 0, 0);
            keyCode = a.getInteger(AppResources.styleable.KeyButtonView_keyCode, 0);
            keyFlags = a.getInteger(AppResources.styleable.KeyButtonView_keyFlags, 0);
            keyRepeat = a.getBoolean(AppResources.styleable.KeyButtonView_keyRepeat, false);
            a.recycle();
        }

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int act = event.getAction();
                if (act == MotionEvent.ACTION_DOWN) {
                    // Resetting on every press makes each hold wait the full 500 ms before its
                    // first repeat.
                    repeating = false;
                    getHandler().removeCallbacks(repeatRunnable);
                    repeatRunnable.run();
                } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
                    // ACTION_MOVE does not cancel, so sliding a finger off the button keeps
                    // repeating until up or cancel.
                    getHandler().removeCallbacks(repeatRunnable);
                }
                // Returning false lets View's own touch handling continue, so a tap still fires
                // the click listener registered through super.
                return false;
            }
        });
    }

    @Override
    public boolean hasCtrlFlag() {
        // keyFlags is a bit set: 1 ctrl, 2 shift, 4 alt; a value of 5 means ctrl and alt.
        return (keyFlags & 1) != 0;
    }

    @Override
    public boolean hasShiftFlag() {
        return (keyFlags & 2) != 0;
    }

    @Override
    public boolean hasAltFlag() {
        return (keyFlags & 4) != 0;
    }

    @Override
    public int getKeyCode() {
        return keyCode;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // A copy is kept because repeat clicks call the listener directly instead of going through
        // View.
        clickListener = l;
        super.setOnClickListener(l);
    }

    /**
     * The empty body drops any listener passed in, so holding the button never triggers a
     * long-click callback.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
    }

    private final class ClickDispatcher implements Runnable {
        private SoftReference<KeyImageButton> buttonRef;

        public ClickDispatcher(KeyImageButton button) {
            buttonRef = new SoftReference<>(button);
        }

        @Override
        public void run() {
            KeyImageButton button = buttonRef.get();
            // Nothing happens if the reference was cleared or no click listener was set.
            if (button != null && button.clickListener != null) {
                button.clickListener.onClick(button);
            }
        }
    }
}
