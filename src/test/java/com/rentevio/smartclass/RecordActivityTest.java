package com.rentevio.smartclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.rentevio.host.Host;
import com.rentevio.smartclass.core.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;

/**
 * Recording sound: the record button starts the shared microphone stream into an M4A file, the
 * timer runs, a second press stops it, and OK returns the file.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    @After
    public void tearDown() {
        // Removes the audio source Host.microphone set up, so later tests start without it.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordsToAFileAndReturnsIt() throws Exception {
        Host.prepare(RuntimeEnvironment.getApplication());
        // Gives the microphone stream a source to record from.
        Host.microphone(RuntimeEnvironment.getApplication());
        // the screen asks for storage too; the phone allows it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        View record = activity.findViewById(R.id.record);
        record.performClick();
        TextView time = activity.findViewById(R.id.time);
        // One and a half seconds is enough for the mm:ss timer to move past 00:00.
        Host.idleFor(1500);
        assertTrue("the timer runs: " + time.getText(), time.getText().toString().matches("\\d\\d:\\d\\d") && !"00:00".equals(time.getText().toString()));
        record.performClick();
        // A short idle lets the stop complete before the OK button is checked.
        Host.idleFor(100);
        View ok = activity.findViewById(R.id.ok);
        assertTrue("stopped with a result", ok.isShown());
        ok.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri result = shadowOf(activity).getResultIntent().getData();
        File file = new File(result.getPath());
        assertTrue(file.getPath(), file.isFile() && file.getName().endsWith(".m4a") && file.length() > 0);
        // Recordings are saved into the AudioRecords folder.
        assertEquals("AudioRecords", file.getParentFile().getName());
    }
}
