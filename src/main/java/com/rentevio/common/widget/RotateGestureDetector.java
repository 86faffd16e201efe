package com.rentevio.common.widget;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Detects a two-finger rotation, with ScaleGestureDetector's contract: onRotateBegin when the
 * second finger is down (until a listener accepts it), onRotate on each move, onRotateEnd when a
 * finger lifts. getDeltaRotation is the angle in degrees, clockwise on screen, that the line
 * between the two fingers turned since the last onRotate that returned true.
 */
public class RotateGestureDetector {

    public interface OnRotateGestureListener {
        boolean onRotateBegin(RotateGestureDetector detector);

        boolean onRotate(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    private final OnRotateGestureListener listener;
    private boolean inProgress;
    private boolean tracking;
    private float previousAngle;
    private float deltaRotation;
    private float focusX;
    private float focusY;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a gesture. A third finger doesn't restart it.
                if (event.getPointerCount() == 2) {
                    tracking = true;
                    previousAngle = angle(event);
                    deltaRotation = 0;
                    inProgress = listener.onRotateBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking && event.getPointerCount() >= 2) {
                    float angle = angle(event);
                    // The delta is kept in (-180, 180], so turning from 179 to -179 reads as +2
                    // rather than -358.
                    deltaRotation = normalize(angle - previousAngle);
                    // A declined begin is asked again on every move until it is accepted.
                    if (!inProgress) {
                        inProgress = listener.onRotateBegin(this);
                    } else if (listener.onRotate(this)) {
                        // The angle advances only on true, so a listener returning false gets the
                        // accumulated turn next time.
                        previousAngle = angle;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The count still includes the lifting finger, so 2 means one finger stays down.
                if (event.getPointerCount() == 2) {
                    end();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                end();
                break;
            default:
                break;
        }
        // Always claims the event, so touches are never passed on.
        return true;
    }

    private void end() {
        if (inProgress) {
            listener.onRotateEnd(this);
        }
        inProgress = false;
        tracking = false;
    }

    private float angle(MotionEvent event) {
        float x0 = event.getX(0);
        float y0 = event.getY(0);
        float x1 = event.getX(1);
        float y1 = event.getY(1);
        focusX = (x0 + x1) / 2;
        focusY = (y0 + y1) / 2;
        // Uses pointer indices 0 and 1. With y pointing down on screen, a growing atan2 angle is a
        // clockwise turn.
        return (float) Math.toDegrees(Math.atan2(y1 - y0, x1 - x0));
    }

    private static float normalize(float degrees) {
        while (degrees > 180) {
            degrees -= 360;
        }
        while (degrees <= -180) {
            degrees += 360;
        }
        return degrees;
    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    public float getDeltaRotation() {
        return deltaRotation;
    }
}
