package com.rentevio.smartclass.teaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.rentevio.common.widget.FloatFrameLayout;
import com.rentevio.host.BigScreenRig;
import com.rentevio.host.BigScreenTest;
import com.rentevio.host.Host;
import com.rentevio.host.PlaybackCaptureShadow;
import com.rentevio.host.SurfaceEncoderShadow;
import com.rentevio.drawing.model.DrawingStep;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.controller.basic.SwitchButtonEventHandler;
import com.rentevio.smartclass.core.ProjectionConsentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIn;

/**
 * Casting the phone's screen to the big screen: started from the drawer once the system's consent
 * is given, the H.264 stream with its codec config, the screen's sound, a running race turned off,
 * the UI that follows, the floating tools' brush over the screen, and the stop from the floating
 * tools.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {SurfaceEncoderShadow.class, PlaybackCaptureShadow.class})
public class ScreenCastTest extends BigScreenTest {

    /**
     * A view in the floating window whose root holds the given one: the cast tools (R.id.tools
     * without the global tools' R.id.collapse) or the drawing window (R.id.drawingView).
     */
    static View window(int root, int id) {
        // Only views added through the window manager are searched; the activity's own views are
        // never returned.
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = Shadow.extract(wm);
        for (View view : shadow.getViews()) {
            // A FloatFrameLayout counts only for R.id.tools and every other view only for other
            // roots; any view holding R.id.collapse is skipped. The first match wins, and null
            // means no such window.
            if (view instanceof FloatFrameLayout == (root == R.id.tools) && view.findViewById(root) != null && view.findViewById(R.id.collapse) == null) {
                return view.findViewById(id);
            }
        }
        return null;
    }

    @Test
    public void castFromTheDrawerAnnotateAndStopFromTheFloatingTools() throws Exception {
        SurfaceEncoderShadow.install();
        Host.microphone(RuntimeEnvironment.getApplication());
        ShadowSettings.setCanDrawOverlays(true);
        // A listed student gives the case with students, where the cast starts from the drawer
        // instead of FloatingCastTest's floating tools.
        rig = new BigScreenRig(folder.getRoot(), "--students", "s1:Alice");
        MainControl activity = rig.launch();
        assertTrue(rig.connect());
        // Commands and handler lookups below need the remote control online, so the test waits for
        // it first.
        assertTrue(Host.until(() -> Config.getRemoteControl() != null && Config.getRemoteControl().isOnline()));

        // A race is switched on first, so that the check below can see casting turn it off.
        rig.standIn.command("class MsgSwitchButtonState {\"taskRaceActivated\":true}");
        SwitchButtonEventHandler buttons = Config.getRemoteControl().findEventHandler(SwitchButtonEventHandler.class);
        assertTrue("a race is on", Host.until(() -> buttons.isButtonActivated(SwitchButtonEventHandler.ButtonId.ButtonRace)));

        View miracast = activity.findViewById(R.id.customLayer).findViewById(R.id.miracast);
        miracast.performClick();
        // The connection's service is read from its private "service" field and handed over as the
        // consent's answer.
        Host.answerScreenCapture(ProjectionConsentActivity.class, ReflectionHelpers.getField(Config.getRemoteControl(), "service"));
        assertTrue("the cast opens", saw("ik <- MsgLiveOpen"));
        // The first MsgLiveOpen must carry data= starting with a digit from 1 to 9, so a zero or
        // missing codec config fails.
        assertTrue("with the codec config", StandIn.lines("ik <- MsgLiveOpen").get(0).matches(".*data=[1-9].*"));
        assertTrue("the frames follow", saw("ik <- MsgLiveData"));
        assertTrue("the screen's sound", saw("ik <- MsgAudioPlayStart"));
        assertTrue(saw("ik <- MsgAudioPlayData"));
        assertTrue("casting turns the race off", saw("class <- MsgSwitchButton {\"taskId\":2,\"action\":0"));
        assertTrue("the drawer shows the cast", Host.until(miracast::isActivated));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.miracastHint).getVisibility());

        View brush = window(R.id.tools, R.id.brush);
        assertTrue("the floating tools offer the brush", Host.until(brush::isShown));
        brush.performClick();
        Host.idleFor(100);
        com.rentevio.drawing.DrawingView drawing = (com.rentevio.drawing.DrawingView) window(R.id.drawingView, R.id.drawingView);
        assertTrue("the drawing window covers the screen", drawing != null && drawing.isShown());
        // INVISIBLE, not GONE: the cast tools give way to the drawing window and come back when it
        // closes.
        assertEquals("the cast tools step aside", View.INVISIBLE, window(R.id.tools, R.id.tools).getVisibility());
        long down = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Three events 40 ms apart: down at (50,100), move to (90,120), up at (130,140).
            drawing.dispatchTouchEvent(MotionEvent.obtain(down, down + 40 * i, actions[i], 50 + 40 * i, 100 + 20 * i, 0));
        }
        assertEquals("a stroke over the screen", DrawingStep.StepType.Draw, drawing.getCurrentStep().getStepType());
        window(R.id.drawingView, R.id.brush).performClick();
        android.widget.GridLayout palette = (android.widget.GridLayout) window(R.id.gridLayout, R.id.gridLayout);
        palette.getChildAt(5).performClick();
        assertEquals("the second colour, the third size", activity.getResources().getColor(R.color.brush_preset_color_2), drawing.getBrush().getColor());
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.brush_large_size), drawing.getBrush().getSize(), 0.01f);
        // Picking from the palette closes it, so its window is gone and window() gives null.
        assertNull("the palette closes", window(R.id.gridLayout, R.id.gridLayout));
        window(R.id.drawingView, R.id.clear).performClick();
        assertEquals("clear", DrawingStep.StepType.Clear, drawing.getCurrentStep().getStepType());
        window(R.id.drawingView, R.id.close).performClick();
        assertNull("close", window(R.id.drawingView, R.id.drawingView));
        assertEquals(View.VISIBLE, window(R.id.tools, R.id.tools).getVisibility());

        window(R.id.tools, R.id.miracast).performClick();
        assertTrue("stop", saw("ik <- MsgLiveClose"));
        assertTrue(saw("ik <- MsgAudioPlayStop"));
        // The drawer button turns off asynchronously after the stop, so the test waits for it.
        assertTrue(Host.until(() -> !miracast.isActivated()));
        assertEquals(View.GONE, activity.findViewById(R.id.miracastHint).getVisibility());
    }

}
