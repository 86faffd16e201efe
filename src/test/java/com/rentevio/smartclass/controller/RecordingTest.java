package com.rentevio.smartclass.controller;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.rentevio.host.BigScreenRig;
import com.rentevio.host.BigScreenTest;
import com.rentevio.host.Host;
import com.rentevio.smartclass.teaapp.MainControl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.StandIn;

/**
 * Recording the big screen from the recorder popup, with the phone's microphone as the voice:
 * start, the voice frames, the timer, pause, resume, stop, play back and the selfie camera.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends BigScreenTest {
    @After
    public void tearDown() {
        // Clears the microphone source set for this test so it does not carry over into other
        // tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordWithThePhonesVoiceThenPauseResumeStopAndPlayBack() throws Exception {
        // The microphone is set up before launch so recording has a voice to send.
        Host.microphone(RuntimeEnvironment.getApplication());
        rig = new BigScreenRig(folder.getRoot());
        MainControl activity = rig.launch();
        assertTrue(rig.connect());
        activity.findViewById(R.id.recorder).performClick();
        Host.idleFor(100);
        View popup = activity.getSupportFragmentManager().findFragmentByTag("MediaRecordFragment").getView();

        popup.findViewById(R.id.record).performClick();
        assertTrue("start with the phone's voice", saw("ik <- MsgMediaRecord {\"action\":1"));
        // The start request must ask for the client's voice.
        assertTrue(StandIn.lines("ik <- MsgMediaRecord {\"action\":1").get(0).contains("\"enableClientVoice\":true"));
        assertTrue("the voice goes to the screen", saw("ik <- MsgVoiceData"));
        TextView time = popup.findViewById(R.id.time);
        // The timer shows two digits, a colon, then two digits, such as 00:03.
        assertTrue("the timer runs", Host.until(() -> time.getText().toString().matches("\\d\\d:\\d\\d")));

        popup.findViewById(R.id.pauseAndResume).performClick();
        assertTrue("pause", saw("ik <- MsgMediaRecord {\"action\":2"));
        assertTrue(saw("ik -> MsgMediaRecordState {\"state\":2"));
        // Idles between presses so each press meets the state the screen reported.
        Host.idleFor(200);
        popup.findViewById(R.id.pauseAndResume).performClick();
        assertTrue("resume", saw("ik <- MsgMediaRecord {\"action\":3"));
        popup.findViewById(R.id.selfie).performClick();
        assertTrue("the selfie camera", saw("ik <- MsgPCCamera"));

        Host.idleFor(200);
        popup.findViewById(R.id.record).performClick();
        assertTrue("stop", saw("ik <- MsgMediaRecord {\"action\":0"));
        Host.idleFor(200);
        // After stop, the same pause-and-resume button asks for playback.
        popup.findViewById(R.id.pauseAndResume).performClick();
        assertTrue("play back", saw("ik <- MsgMediaRecord {\"action\":4"));
    }
}
