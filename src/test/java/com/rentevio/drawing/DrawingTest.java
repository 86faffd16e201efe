package com.rentevio.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.rentevio.drawing.brush.PenBrush;
import com.rentevio.drawing.model.DrawingPoint;
import com.rentevio.drawing.model.DrawingStep;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The drawing board as a user drives it: strokes, undo, redo and clear on DrawingView, and a
 * recorded drawing played back by DrawingPlayerActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private boolean canUndo, canRedo;

    private DrawingView boardOnScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DrawingView view = new DrawingView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(400, 300));
        shadowOf(Looper.getMainLooper()).idle();
        view.setOnUndoRedoStateListener((v, undo, redo) -> {
            canUndo = undo;
            canRedo = redo;
        });
        return view;
    }

    /**
     * Down, two moves and up, 40 ms apart, from (x, y) to the right and down.
     */
    private static void stroke(DrawingView view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        float[][] points = {{x, y}, {x + 30, y + 10}, {x + 60, y + 30}, {x + 90, y + 60}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < points.length; i++) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), actions[i], points[i][0], points[i][1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
            ShadowSystemClock.advanceBy(Duration.ofMillis(40));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void strokesUndoRedoAndClear() {
        DrawingView view = boardOnScreen();
        assertEquals(DrawingStep.StepType.Clear, view.getCurrentStep().getStepType());

        stroke(view, 20, 20);
        DrawingStep first = view.getCurrentStep();
        assertEquals(DrawingStep.StepType.Draw, first.getStepType());
        assertEquals(4, first.getDrawingPath().getPoints().size());
        assertTrue(canUndo);
        assertFalse(canRedo);

        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        stroke(view, 200, 100);
        DrawingStep second = view.getCurrentStep();

        view.undo();
        assertSame(first, view.getCurrentStep());
        assertTrue(canRedo);
        view.redo();
        assertSame(second, view.getCurrentStep());
        assertFalse(canRedo);

        view.clear();
        assertEquals(DrawingStep.StepType.Clear, view.getCurrentStep().getStepType());
        assertTrue("a clear can be undone", canUndo);
        view.undo();
        assertSame(second, view.getCurrentStep());

        view.undo();
        view.undo();
        assertFalse("the board's first clear can't be undone", canUndo);
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        stroke(view, 100, 150);
        assertFalse("a new stroke drops what could be redone", canRedo);
        assertEquals(DrawingStep.StepType.Draw, view.getCurrentStep().getStepType());
    }

    @Test
    public void aRecordedDrawingPlaysBackWithItsPointsAndTiming() throws Exception {
        DrawingView board = boardOnScreen();
        final List<DrawingStep> recorded = new ArrayList<>();
        stroke(board, 20, 20);
        recorded.add(board.getCurrentStep());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        board.setBrush(new PenBrush(12, Color.BLUE));
        stroke(board, 200, 100);
        recorded.add(board.getCurrentStep());
        long recordedGap = recorded.get(1).getDrawingPath().getPoints().get(0).moment
                - recorded.get(0).getDrawingPath().getPoints().get(0).moment;
        File track = new File(folder.getRoot(), "tracks/drawing.json");
        assertTrue(board.saveTrack(track, false));

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(track));
        ActivityController<DrawingPlayerActivity> controller = Robolectric.buildActivity(DrawingPlayerActivity.class, intent);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        controller.create();
        DrawingView screen = controller.get().findViewById(R.id.drawingView);
        final List<DrawingStep> played = new ArrayList<>();
        final List<Long> begins = new ArrayList<>();
        screen.setOnDrawingStateListener(new StepsListener() {
            @Override
            public void onStepCreated(DrawingStep step) {
                begins.add(SystemClock.uptimeMillis());
            }

            @Override
            public void onStepOver(DrawingStep step) {
                played.add(step);
            }
        });
        controller.start().resume().visible();
        SeekBar seekBar = controller.get().findViewById(R.id.seekBar);
        for (int i = 0; i < 2000 && (played.size() < 2 || seekBar.getProgress() < seekBar.getMax()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }

        assertEquals(2, played.size());
        for (int s = 0; s < 2; s++) {
            List<DrawingPoint> expected = recorded.get(s).getDrawingPath().getPoints();
            List<DrawingPoint> actual = played.get(s).getDrawingPath().getPoints();
            assertEquals("points of stroke " + s, expected.size(), actual.size());
            for (int p = 0; p < expected.size(); p++) {
                assertEquals(expected.get(p).x / board.getWidth(), actual.get(p).x / screen.getWidth(), 0.01);
                assertEquals(expected.get(p).y / board.getHeight(), actual.get(p).y / screen.getHeight(), 0.01);
            }
            assertEquals(recorded.get(s).getBrush().getColor(), played.get(s).getBrush().getColor());
        }
        long playedGap = begins.get(1) - begins.get(0);
        assertTrue("second stroke " + playedGap + " ms after the first, recorded " + recordedGap,
                Math.abs(playedGap - recordedGap) < 250);
        assertEquals("the seek bar spans the drawing", recorded.get(1).getDrawingPath().getPoints().get(3).moment
                - recorded.get(0).getDrawingPath().getPoints().get(0).moment, seekBar.getMax(), 250);

        // in the background the player stops, and the bar is no longer polled
        controller.pause().stop();
        seekBar.setProgress(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("no poll after the stop", 0, seekBar.getProgress());
    }

    abstract static class StepsListener implements OnDrawingStateListener {
        public void onTouchBegin() {
        }

        public void onTouchEnd() {
        }

        public void onStepChanged(DrawingStep step) {
        }

        public void onStepCancelled(DrawingStep step) {
        }

        public void onTransform(Matrix matrix) {
        }

        public void onFadeRightEdge(int absoluteOffset) {
        }

        public void onFadeLeftEdge(int absoluteOffset) {
        }

        public void onClick() {
        }
    }
}
