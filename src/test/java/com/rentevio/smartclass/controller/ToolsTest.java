package com.rentevio.smartclass.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridLayout;

import com.rentevio.host.BigScreenRig;
import com.rentevio.host.BigScreenTest;
import com.rentevio.host.Host;
import com.rentevio.smartclass.teaapp.MainControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

/**
 * The teaching tools: drawing board, spotlight (and its shape), magnifier and brush with its
 * floating toolbar (presets, three-finger eraser, clear, close); each button shows the state the
 * big screen reports.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest extends BigScreenTest {

    /**
     * Each button lights only after the screen's state comes back, so it is polled after the open
     * (action 1) and again after the close (action 0).
     */
    private void toggles(MainControl activity, int buttonId, String msg) throws Exception {
        View button = activity.findViewById(buttonId);
        button.performClick();
        assertTrue(msg + " opens", saw("ik <- " + msg + " {\"action\":1"));
        assertTrue(msg + " shown open", Host.until(button::isActivated));
        button.performClick();
        assertTrue(msg + " closes", saw("ik <- " + msg + " {\"action\":0"));
        assertTrue(msg + " shown closed", Host.until(() -> !button.isActivated()));
    }

    @Test
    public void eachToolOpensClosesAndShowsTheScreensState() throws Exception {
        rig = new BigScreenRig(folder.getRoot());
        MainControl activity = rig.launch();
        assertTrue(rig.connect());

        toggles(activity, R.id.drawingBoard, "MsgDrawingBoard");
        toggles(activity, R.id.glass, "MsgGlass");

        View spot = activity.findViewById(R.id.spot);
        spot.performClick();
        assertTrue(saw("ik <- MsgSpot {\"action\":1"));
        View shape = activity.findViewById(R.id.shape);
        // The shape tool shows only while the spotlight is on and goes away when it is switched
        // off.
        assertTrue("the shape tool shows with the spotlight", Host.until(shape::isShown));
        shape.performClick();
        assertTrue("the spotlight's shape", saw("ik <- MsgSpot {\"action\":3"));
        spot.performClick();
        assertTrue(Host.until(() -> !shape.isShown() && !spot.isActivated()));

        // the brush and its floating toolbar
        View brush = activity.findViewById(R.id.brush);
        brush.performClick();
        assertTrue(saw("ik <- MsgBrush {\"action\":1"));
        View palette = activity.findViewById(R.id.palette);
        assertTrue(Host.until(() -> brush.isActivated() && palette.isShown()));
        palette.performClick();
        // Idles so the presets popup window is added before it is searched.
        Host.idleFor(100);
        GridLayout grid = findGrid(activity);
        // The checks below expect child 4 to give the colour of row 2 and the size of column 2.
        grid.getChildAt(4).performClick();
        int green = activity.getResources().getColor(R.color.brush_preset_color_2);
        assertTrue("the colour of row 2", saw("ik <- MsgBrush {\"action\":3,\"color\":" + green));
        assertTrue("the size of column 2", saw("ik <- MsgBrush {\"action\":5"));
        // three fingers erase where they pass
        View display = activity.findViewById(R.id.display);
        TouchInputTest.touch(display, android.view.MotionEvent.ACTION_DOWN, 100, 100);
        // The pointer index sits in the action's upper bits. 1 << ACTION_POINTER_INDEX_SHIFT is
        // 0x100, which makes this the second finger going down, and each call passes one x, y pair
        // per finger that is down.
        TouchInputTest.touch(display, android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 130, 100);
        TouchInputTest.touch(display, android.view.MotionEvent.ACTION_POINTER_DOWN | (2 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 130, 100, 160, 100);
        // Four moves of 20 px carry all three fingers from y 100 to y 180.
        for (int step = 1; step <= 4; step++) {
            TouchInputTest.touch(display, android.view.MotionEvent.ACTION_MOVE, 100, 100 + 20 * step, 130, 100 + 20 * step, 160, 100 + 20 * step);
        }
        // The fingers lift in reverse order: the third, then the second, then the first with
        // ACTION_UP.
        TouchInputTest.touch(display, android.view.MotionEvent.ACTION_POINTER_UP | (2 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 180, 130, 180, 160, 180);
        TouchInputTest.touch(display, android.view.MotionEvent.ACTION_POINTER_UP | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 180, 130, 180);
        TouchInputTest.touch(display, android.view.MotionEvent.ACTION_UP, 100, 180);
        assertTrue("the eraser's path", saw("ik <- MsgBrush {\"action\":4"));
        assertTrue(StandIn.lines("ik <- MsgBrush {\"action\":4").get(0).contains("\"pointList\":["));

        activity.findViewById(R.id.clear).performClick();
        assertTrue("clear", saw("ik <- MsgBrush {\"action\":2"));
        activity.findViewById(R.id.floatingTools).findViewById(R.id.close).performClick();
        assertTrue(saw("ik <- MsgBrush {\"action\":0"));
        assertTrue(Host.until(() -> !brush.isActivated() && !palette.isShown()));
        assertFalse(activity.findViewById(R.id.clear).isShown());
        // Any "!!" line fails the test unless it mentions Socket.
        assertEquals(0, StandIn.lines("!!").stream().filter(l -> !l.contains("Socket")).count());
    }

    /**
     * The brush presets' popup, among the windows on screen.
     */
    private static GridLayout findGrid(MainControl activity) {
        // The popup is its own window, so it is looked for among the window manager's views rather
        // than in the activity.
        android.view.WindowManager wm = (android.view.WindowManager) activity.getSystemService(android.content.Context.WINDOW_SERVICE);
        org.robolectric.shadows.ShadowWindowManagerImpl shadow = org.robolectric.shadow.api.Shadow.extract(wm);
        for (View root : shadow.getViews()) {
            GridLayout grid = root.findViewById(R.id.gridLayout);
            if (grid != null) {
                return grid;
            }
        }
        // Fails by name instead of returning null, so a missing popup is reported plainly.
        throw new AssertionError("the brush presets are not on screen");
    }
}
