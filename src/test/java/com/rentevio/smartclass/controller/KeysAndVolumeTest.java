package com.rentevio.smartclass.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.rentevio.host.BigScreenRig;
import com.rentevio.host.BigScreenTest;
import com.rentevio.host.Host;
import com.rentevio.ik.compat.RemoteDisplay;
import com.rentevio.smartclass.teaapp.MainControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/**
 * Keys and volume: typed text and backspace, the control panel's arrows and close (Alt+F4), the
 * volume both ways, the phone's volume keys turning pages, and the screenshot on a long press.
 */
@RunWith(RobolectricTestRunner.class)
public class KeysAndVolumeTest extends BigScreenTest {

    @Test
    public void keysVolumeAndScreenshotReachTheBigScreen() throws Exception {
        rig = new BigScreenRig(folder.getRoot());
        MainControl activity = rig.launch();
        assertTrue(rig.connect());

        // the keyboard
        RemoteDisplay display = activity.findViewById(R.id.display);
        // Opens the keyboard path first; the text below is typed into editText only after this.
        display.showSoftInput();
        EditText editText = activity.findViewById(R.id.editText);
        editText.getText().append("hi");
        assertTrue("typed text", saw("ik <- MsgInputText {\"text\":\"hi\"}"));
        // Deleting the second of the two typed characters must go out as a backspace key event.
        editText.getText().delete(1, 2);
        assertTrue("backspace", saw("ik <- MsgKeyEventEx {\"keyCode\":8"));

        // the control panel
        activity.findViewById(R.id.controlPanel).performClick();
        Host.idleFor(100);
        // The panel is found by its tag after the 100 ms idle lets the fragment transaction run.
        Fragment panel = activity.getSupportFragmentManager().findFragmentByTag("ControlPanelFragment");
        panel.getView().findViewById(R.id.dpadLeft).performClick();
        assertTrue("left arrow", saw("ik <- MsgKeyEventEx {\"keyCode\":37"));
        SeekBar volume = panel.getView().findViewById(R.id.seekBar);
        // The screen reports its volume first, so a bar at 30 shows the value came from the screen
        // and not from the phone.
        rig.standIn.command("ik MsgVolume {\"volume\":30}");
        assertTrue("the screen's volume shows", Host.until(() -> volume.getProgress() == 30));
        // the teacher drags the volume to 70
        volume.setProgress(70);
        // The end of tracking is called by hand, as a real drag would end, before the volume is
        // expected on the screen.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertTrue("the phone sets it", saw("ik <- MsgVolume {\"volume\":70}"));
        panel.getView().findViewById(R.id.close).performClick();
        // Several keyCode 115 lines may come, and one of them must carry "alt":true.
        assertTrue("close is Alt+F4", Host.until(() -> StandIn.lines("ik <- MsgKeyEventEx {\"keyCode\":115").stream().anyMatch(l -> l.contains("\"alt\":true"))));

        // volume keys turn pages
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Volume down is sent as the page down key code, and a toast names the page turn.
        assertTrue("page down", saw("ik <- MsgKeyEvent {\"keyCode\":" + KeyEvent.KEYCODE_PAGE_DOWN));
        assertTrue(Host.until(() -> ShadowToast.getLatestToast() != null));
        assertEquals(activity.getString(R.string.yk__page_down),
                ((android.widget.TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());

        // a long press on the control panel button takes a screenshot
        activity.findViewById(R.id.controlPanel).performLongClick();
        assertTrue("screenshot asked", saw("ik <- MsgScreenshot"));
        assertTrue("and answered", saw("ik -> MsgScreenshotResult"));
        assertTrue("the phone shows it came", Host.until(() -> {
            // The result shows in a Material snackbar, so its text view is looked up by the
            // library's id and may be null until it appears.
            android.view.View text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
            return text != null && activity.getString(R.string.controller__toast_screenshot_success)
                    .equals(((android.widget.TextView) text).getText().toString());
        }));
    }
}
