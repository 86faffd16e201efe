/*
 * Image-button counterpart of KeyButton. It reports a key code and modifier bits from the
 * KeyButtonView attributes and, with keyRepeat, calls its click listener repeatedly while pressed.
 * Pressing starts mActionRepeater, and releasing or cancelling removes it; after a 500 ms hold it
 * fires every 50 ms through Action. The touch listener never consumes events, so the normal click
 * on release is kept.
 */
package com.rentevio.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import com.rentevio.common.R;

import java.lang.ref.SoftReference;

public class KeyImageButton extends AppCompatImageButton implements IKey {

    public KeyImageButton(Context context) {
        super(context);
        init(context, null);
    }

    public KeyImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KeyImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Used with the keyRepeat attribute.
     */
    private final Action mAction = new Action(this);

    /**
     * Kept alongside the listener set on View, because Action has to call it directly on each
     * repeat.
     */
    private OnClickListener mOnClickListener;
    private int mCode;
    private int mFlags;

    private boolean mSupportsRepeat;

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.KeyButtonView, 0, 0);
            // Defaults are code 0, no flags and no repeat. keyFlags is a bit set; for example, 5
            // means shift and alt.
            mCode = typedArray.getInteger(R.styleable.KeyButtonView_keyCode, 0);
            mFlags = typedArray.getInteger(R.styleable.KeyButtonView_keyFlags, 0);
            mSupportsRepeat = typedArray.getBoolean(R.styleable.KeyButtonView_keyRepeat, false);
            typedArray.recycle();
        }

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    mInitialDelayElapsed = false;
                    // Removes a tick left over from a previous press, so only one repeat chain
                    // runs at a time.
                    getHandler().removeCallbacks(mActionRepeater);
                    mActionRepeater.run();
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    getHandler().removeCallbacks(mActionRepeater);
                }
                return false;
            }
        });
    }

    /**
     * The listener is dropped, so long-click callbacks cannot be set through this method.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {

    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        mOnClickListener = l;
        super.setOnClickListener(l);
    }

    @Override
    public int getKeyCode() {
        return mCode;
    }

    @Override
    public boolean hasShiftFlag() {
        return (mFlags & FLAG_SHIFT) != 0;
    }

    @Override
    public boolean hasCtrlFlag() {
        return (mFlags & FLAG_CTRL) != 0;
    }

    @Override
    public boolean hasAltFlag() {
        return (mFlags & FLAG_ALT) != 0;
    }

    private boolean mInitialDelayElapsed;

    private final Runnable mActionRepeater = new Runnable() {
        @Override
        public void run() {
            // The first run only schedules the 500 ms wait; each later run clicks and reschedules
            // 50 ms ahead. For example, a 620 ms hold clicks at 500, 550 and 600 ms. Without
            // keyRepeat, the run at 500 ms stops the chain.
            if (!mInitialDelayElapsed) {
                mInitialDelayElapsed = true;
                getHandler().postAtTime(this, SystemClock.uptimeMillis() + 500);
            } else {
                if (!mSupportsRepeat) return;
                mAction.run();
                // If the click detached the view there is no handler, and the chain ends here.
                if (getHandler() == null) return;
                getHandler().postAtTime(this, SystemClock.uptimeMillis() + 50);
            }
        }
    };

    private final static class Action implements Runnable {
        private SoftReference<KeyImageButton> sView;

        public Action(KeyImageButton view) {
            sView = new SoftReference<>(view);
        }

        @Override
        public void run() {
            KeyImageButton view = sView.get();
            if (view != null && view.mOnClickListener != null) {
                view.mOnClickListener.onClick(view);
            }
        }
    }
}
