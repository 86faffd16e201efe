/*
 * A frame layout that the user can drag around the screen while taps still reach its children.
 * onInterceptTouchEvent records where the first finger went down inside the view and which pointer
 * it was. It takes over the gesture once that pointer moves past the system touch slop on either
 * axis. onTouchEvent turns each later move into a new origin for the view and passes it to the
 * position listener. It reports the final origin to the touch-over listener when the gesture ends
 * or is cancelled.
 */
package com.rentevio.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class FloatFrameLayout extends FrameLayout {

    private float mPointerX;
    private float mPointerY;
    /**
     * Distance in pixels a finger may travel on either axis before the gesture counts as a drag,
     * scaled for screen density by ViewConfiguration.
     */
    private float mTouchSlop;

    /**
     * Set once a drag is detected and cleared only on the next down, so it stays true for the rest
     * of that gesture.
     */
    private boolean mIntercept;
    /**
     * Id of the first pointer, kept so moves are measured against that finger even if others join.
     */
    private int mPointerId;

    private OnUpdateViewPositionListener onUpdateViewPositionListener;
    private OnTouchOverListener onTouchOverListener;

    public FloatFrameLayout(Context context) {
        super(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    public FloatFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    public FloatFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mPointerX = ev.getX();
                mPointerY = ev.getY();
                mPointerId = ev.getPointerId(0);
                mIntercept = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // The tracked pointer may have left the event; an index of -1 means it is absent
                // and the move is ignored.
                int pointerIndex = ev.findPointerIndex(mPointerId);
                if (pointerIndex != -1) {
                    float currX = ev.getX(pointerIndex);
                    float currY = ev.getY(pointerIndex);
                    if (!mIntercept) {
                        // Example: slop 24, down at (20, 30), move to (40, 60): the y shift of 30
                        // exceeds 24, so the layout starts intercepting and its children receive a
                        // cancel.
                        if (Math.abs(mPointerX - currX) > mTouchSlop || Math.abs(mPointerY - currY) > mTouchSlop) {
                            mIntercept = true;
                        }
                    }
                }
                break;
            }
        }
        // Once this returns true, later events of the gesture go straight to onTouchEvent.
        return mIntercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                if (onUpdateViewPositionListener != null) {
                    // Screen position minus the touch offset inside the view gives the view's new origin
                    float rawX = ev.getRawX();
                    float rawY = ev.getRawY();
                    // Example: down at (20, 30) in the view with the finger now at screen (300,
                    // 500) gives dx 280 and dy 470; fractions are dropped by the cast.
                    int dx = (int) (rawX - mPointerX);
                    int dy = (int) (rawY - mPointerY);
                    onUpdateViewPositionListener.onUpdateViewPosition(this, dx, dy);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Uses the same origin calculation as a move, so the listener learns where the
                // view ends up when the finger lifts or the gesture is cancelled.
                if (onTouchOverListener != null) {
                    float rawX = ev.getRawX();
                    float rawY = ev.getRawY();
                    int dx = (int) (rawX - mPointerX);
                    int dy = (int) (rawY - mPointerY);
                    onTouchOverListener.onTouchOver(dx, dy);
                }
                break;
            }
        }
        // Returns true for a down that no child took, or after a drag was detected, so this layout
        // keeps receiving the rest of the gesture and can be dragged.
        return mIntercept || ev.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    public void setOnUpdateViewPositionListener(OnUpdateViewPositionListener onUpdateViewPositionListener) {
        this.onUpdateViewPositionListener = onUpdateViewPositionListener;
    }

    public void setOnTouchOverListener(OnTouchOverListener onTouchOverListener) {
        this.onTouchOverListener = onTouchOverListener;
    }

    /**
     * Receives the view and the screen coordinates its top-left corner should move to; moving the
     * view is left to the listener.
     */
    public interface OnUpdateViewPositionListener {
        void onUpdateViewPosition(View view, int dx, int dy);
    }

    /**
     * Called with the final origin each time a gesture ends or is cancelled.
     */
    public interface OnTouchOverListener {
        void onTouchOver(int dx, int dy);
    }
}
