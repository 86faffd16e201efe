package com.rentevio.smartclass.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.rentevio.host.BigScreenRig;
import com.rentevio.host.BigScreenTest;
import com.rentevio.host.Host;
import com.rentevio.smartclass.teaapp.MainControl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

import standin.StandIn;

/**
 * Touching the remote screen: a tap in touch mode is a click, in the mouse mode the server asks
 * for the finger presses and moves the pointer, all in
 * the big screen's pixels; on the drawing board two fingers turning send a rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchInputTest extends BigScreenTest {

    /**
     * Builds one MotionEvent with a pointer per x,y pair, ids 0, 1, … in pair order, and
     * dispatches it through the view's normal touch path. An odd trailing value is dropped by the
     * integer division.
     */
    static void touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current clock. The arguments after the coordinates
        // are meta state 0, button state 0, precision 1 by 1, device 0, edge flags 0, source 0 and
        // flags 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Moving the clock 30 ms after each event gives the next one a later time, so a gesture's
        // steps never share a timestamp.
        ShadowSystemClock.advanceBy(Duration.ofMillis(30));
    }

    /**
     * Keeps the text from the first '{' to the last '}', dropping the logged prefix. For example,
     * `ik <- MsgMouseEvent {"action":1}` becomes `{"action":1}`. A line without braces throws.
     */
    private static JSONObject fields(String line) throws Exception {
        return new JSONObject(line.substring(line.indexOf('{'), line.lastIndexOf('}') + 1));
    }

    @Test
    public void strokesTapsAndTurnsReachTheBigScreenInItsPixels() throws Exception {
        rig = new BigScreenRig(folder.getRoot());
        MainControl activity = rig.launch();
        assertTrue(rig.connect());
        View display = activity.findViewById(R.id.display);
        View layer = activity.findViewById(R.id.displayLayer);
        // the system gives the picture its surface and draws the first frame into it
        TextureView textureView = activity.findViewById(R.id.textureView);
        SurfaceTexture surface = new SurfaceTexture(0);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, layer.getWidth(), layer.getHeight());
        textureView.getSurfaceTextureListener().onSurfaceTextureUpdated(surface);
        // Converts the picture's view pixels to the big screen's 1920×1080. A layer 960 px wide
        // gives scale 2, so a finger 40 px in is expected at dx 80. The layer must already have a
        // non-zero size.
        float scale = 1920f / layer.getWidth(), scaleY = 1080f / layer.getHeight();
        int[] displayAt = new int[2], layerAt = new int[2];
        display.getLocationInWindow(displayAt);
        layer.getLocationInWindow(layerAt);
        // Touches go to the display view, but positions are measured from the picture layer inside
        // it. Adding this offset puts the finger 40,30 px into the picture.
        float left = layerAt[0] - displayAt[0], top = layerAt[1] - displayAt[1];

        // touch mode: a tap is a click where the finger was
        touch(display, MotionEvent.ACTION_DOWN, left + 40, top + 30);
        touch(display, MotionEvent.ACTION_UP, left + 40, top + 30);
        assertTrue("a click", Host.until(() -> !StandIn.lines("ik <- MsgMouseEvent").isEmpty()));
        JSONObject click = fields(StandIn.lines("ik <- MsgMouseEvent").get(0));
        assertEquals(1, click.getInt("action"));
        // The 2 px tolerance absorbs rounding in the scaling.
        assertEquals("x in the big screen's pixels", 40 * scale, (float) click.getDouble("dx"), 2f);
        assertEquals(30 * scaleY, (float) click.getDouble("dy"), 2f);

        // the server asks for mouse mode: the finger moves the pointer, pressed
        rig.standIn.command("ik MsgInputMode {\"inputMode\":\"mouse_mode\",\"inputFlag\":0}");
        // Gives the mode change time to take effect before the next touches.
        Host.idleFor(500);
        touch(display, MotionEvent.ACTION_DOWN, left + 40, top + 30);
        touch(display, MotionEvent.ACTION_MOVE, left + 60, top + 40);
        touch(display, MotionEvent.ACTION_MOVE, left + 80, top + 50);
        touch(display, MotionEvent.ACTION_UP, left + 80, top + 50);
        // Waits for the action 1 line, sent at the finger's lift, so the whole stroke has been
        // logged before it is read.
        assertTrue("a pressed stroke", Host.until(() -> StandIn.lines("ik <- MsgMotionEvent").stream().anyMatch(l -> l.contains("\"action\":1"))));
        List<String> stroke = StandIn.lines("ik <- MsgMotionEvent");
        JSONObject down = fields(stroke.get(0));
        assertEquals(0, down.getInt("action"));
        assertTrue(down.getBoolean("absolute"));
        assertEquals(40 * scale, (float) down.getDouble("dx"), 2f);
        // The last logged motion is the lift at 80 px, not the 60 px step.
        assertEquals(80 * scale, (float) fields(stroke.get(stroke.size() - 1)).getDouble("dx"), 2f);

        // on the drawing board two fingers turning by 30 degrees turn the board
        rig.standIn.command("ik MsgInputMode {\"inputMode\":\"touch_mode\",\"inputFlag\":0}");
        // Rotation is checked back in touch mode, with the drawing board on (state 1).
        rig.standIn.command("ik MsgDrawingBoardState {\"state\":1}");
        Host.idleFor(500);
        // These positions skip the layer offset because only the angle between the two fingers
        // matters here.
        touch(display, MotionEvent.ACTION_DOWN, 100, 100);
        // The pointer index 1 goes into the action's index bits. The second finger starts 100 px
        // right of the first, at angle 0.
        touch(display, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
        // Six moves of 5° each turn the second finger around the first by 30° in total.
        for (int step = 1; step <= 6; step++) {
            double angle = Math.toRadians(5 * step);
            touch(display, MotionEvent.ACTION_MOVE, 100, 100, (float) (100 + 100 * Math.cos(angle)), (float) (100 + 100 * Math.sin(angle)));
        }
        // 187,150 is the 30° position rounded: 100 + 100·cos 30° ≈ 186.6 and 100 + 100·sin 30° =
        // 150.
        touch(display, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 187, 150);
        touch(display, MotionEvent.ACTION_UP, 100, 100);
        assertTrue("the turn", Host.until(() -> !StandIn.lines("ik <- MsgRotateEvent").isEmpty()));
        List<String> turns = StandIn.lines("ik <- MsgRotateEvent");
        // The first rotation message carries one 5° step, not the whole 30°. The sign is ignored.
        assertEquals(5.0, Math.abs(fields(turns.get(0)).getDouble("degree")), 0.01);
    }
}
