package com.rentevio.common.widget;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Two-finger rotation as GestureTextureView hands it to its rotate listener. */
@RunWith(RobolectricTestRunner.class)
public class RotateGestureTest {

    private final List<String> calls = new ArrayList<>();
    /**
     * JUnit builds a new instance per test, so each test gets a fresh view and an empty calls
     * list.
     */
    private final GestureTextureView view = new GestureTextureView(RuntimeEnvironment.getApplication());

    private static MotionEvent event(int action, float[]... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids 0 and 1. A pointer index of 1 in the action shifted by
            // ACTION_POINTER_INDEX_SHIFT refers to the second finger.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        // Event times, meta and button state, device, edge flags, source and flags are all 0.
        // Precision is 1.
        return MotionEvent.obtain(0, 0, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The second finger at the given angle (degrees, clockwise on screen) around the first, at (100, 100). */
    private static float[] at(double degrees) {
        double r = Math.toRadians(degrees);
        // Screen y grows downward, so growing angles turn clockwise. Radius 100 around (100, 100):
        // 0 degrees is (200, 100).
        return new float[]{(float) (100 + 100 * Math.cos(r)), (float) (100 + 100 * Math.sin(r))};
    }

    private void touch(int action, double degrees) {
        view.onTouchEvent(event(action, new float[]{100, 100}, at(degrees)));
    }

    @Test
    public void deltaIsTheTurnSinceTheLastAcceptedRotate() {
        view.setOnRotateGestureListener(new RotateGestureDetector.OnRotateGestureListener() {
            @Override
            public boolean onRotateBegin(RotateGestureDetector d) {
                calls.add("begin");
                return true;
            }

            @Override
            public boolean onRotate(RotateGestureDetector d) {
                calls.add(String.format("rotate %.0f at %.0f,%.0f", d.getDeltaRotation(), d.getFocusX(), d.getFocusY()));
                return true;
            }

            @Override
            public void onRotateEnd(RotateGestureDetector d) {
                calls.add("end");
            }
        });
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, new float[]{100, 100}));
        // The second finger going down fixes the starting angle at 0 and reports no rotate.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0);
        touch(MotionEvent.ACTION_MOVE, 30);
        touch(MotionEvent.ACTION_MOVE, 90);
        touch(MotionEvent.ACTION_MOVE, 170);
        touch(MotionEvent.ACTION_MOVE, -170); // across the +-180 line: 20 more, not -340
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -170);

        assertEquals("begin", calls.get(0));
        // The focus is the midpoint of the fingers. At 30 degrees the second finger sits at
        // (186.6, 150), giving (143, 125).
        assertEquals("rotate 30 at 143,125", calls.get(1));
        // 90 minus the last accepted 30 gives 60. The finger is at (100, 200), giving a midpoint
        // of (100, 150).
        assertEquals("rotate 60 at 100,150", calls.get(2));
        // At 170 degrees the finger is at (1.5, 117.4), giving a midpoint of about (51, 109).
        assertEquals("rotate 80 at 51,109", calls.get(3));
        // -170 is 190 degrees, so the turn from 170 is 20 rather than -340.
        assertEquals("rotate 20 at 51,91", calls.get(4));
        assertEquals("end", calls.get(5));
    }

    @Test
    public void refusedRotateAccumulatesUntilAccepted() {
        view.setOnRotateGestureListener(new RotateGestureDetector.OnRotateGestureListener() {
            @Override
            public boolean onRotateBegin(RotateGestureDetector d) {
                return true;
            }

            @Override
            public boolean onRotate(RotateGestureDetector d) {
                calls.add(String.format("%.0f", d.getDeltaRotation()));
                // Refusing a small turn keeps the old base angle, so the next delta is measured
                // from the last accepted one.
                return Math.abs(d.getDeltaRotation()) >= 10;
            }

            @Override
            public void onRotateEnd(RotateGestureDetector d) {
            }
        });
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, new float[]{100, 100}));
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0);
        touch(MotionEvent.ACTION_MOVE, -4);
        touch(MotionEvent.ACTION_MOVE, -12);
        touch(MotionEvent.ACTION_MOVE, -15);
        // -4 was refused, so -12 is measured from 0. It was accepted, so -15 then gives -3.
        assertEquals("[-4, -12, -3]", calls.toString());
    }
}
