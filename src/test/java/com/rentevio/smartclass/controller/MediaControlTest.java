package com.rentevio.smartclass.controller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.rentevio.host.BigScreenRig;
import com.rentevio.host.BigScreenTest;
import com.rentevio.host.Host;
import com.rentevio.smartclass.teaapp.MainControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * Media playing on the big screen: the controller over the remote screen follows the screen's
 * play state, and pause, resume, seek and stop go back to it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaControlTest extends BigScreenTest {

    /**
     * The media controller overlay (ik.compat.MediaController) inside the remote display.
     */
    private static View find(View view) {
        // The match is by exact class name, so subclasses are not found.
        if (view.getClass().getName().equals("com.rentevio.ik.compat.MediaController")) {
            return view;
        }
        // Searches the view tree depth-first; the first match wins, and null means there is none.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theControllerFollowsThePlayStateAndDrivesIt() throws Exception {
        rig = new BigScreenRig(folder.getRoot());
        MainControl activity = rig.launch();
        assertTrue(rig.connect());
        View controller = find(activity.findViewById(R.id.display));
        View bar = controller.findViewById(R.id.controller);

        // The play info comes before the play state, and the bar is expected to show only once
        // state 1 arrives.
        rig.standIn.command("ik MsgMediaPlayInfo {\"canSeek\":true,\"canPause\":true,\"duration\":60000,\"position\":5000}");
        rig.standIn.command("ik MsgMediaPlayState {\"state\":1}");
        assertTrue("the controller shows while the screen plays", Host.until(() -> bar.getAlpha() == 1f));
        rig.standIn.command("ik MsgMediaPlayInfo {\"canSeek\":true,\"canPause\":true,\"duration\":200000,\"position\":30000}");
        android.widget.TextView time = controller.findViewById(R.id.time);
        // The later info replaces the first one: 30000 ms is 00:30 and 200000 ms is 03:20.
        assertTrue("the position and length", Host.until(() -> "00:30/03:20".contentEquals(time.getText())));

        controller.findViewById(R.id.play).performClick();
        assertTrue("pause", saw("ik <- MsgMediaPlay {\"action\":2"));
        rig.standIn.command("ik MsgMediaPlayState {\"state\":2}");
        // Idles so the paused state reaches the controller before play is pressed again, which
        // makes that press a resume.
        Host.idleFor(300);
        controller.findViewById(R.id.play).performClick();
        assertTrue("resume", saw("ik <- MsgMediaPlay {\"action\":3"));

        SeekBar seekBar = controller.findViewById(R.id.seekBar);
        seekBar.setProgress(30);
        // The seek goes out when tracking ends, after setProgress has moved the bar.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertTrue("seek", saw("ik <- MsgMediaPlay {\"action\":4"));

        controller.findViewById(R.id.close).performClick();
        assertTrue("stop", saw("ik <- MsgMediaPlay {\"action\":0"));
        rig.standIn.command("ik MsgMediaPlayState {\"state\":0}");
        // Alpha 0 marks the controller hidden once the screen reports state 0.
        assertTrue("the controller goes with the stop", Host.until(() -> bar.getAlpha() == 0f));
    }
}
