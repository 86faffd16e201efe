package com.rentevio.screenrecorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.media.MediaFormat;
import android.os.IBinder;

import com.rentevio.host.Host;
import com.rentevio.media.AudioRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The screen recorder service as other apps reach it: bound by its action, spoken to through
 * IScreenRecorder (built from the .aidl file). Without a screen-capture permission handed to it,
 * a start records nothing; with one (and storage and microphone) it records, pauses, resumes and
 * stops to an MP4 file.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = com.rentevio.host.SurfaceEncoderShadow.class)
public class ScreenRecorderServiceTest {
    @Test
    public void boundByItsActionThroughTheAidlInterface() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final IScreenRecorder[] recorder = new IScreenRecorder[1];
        Intent intent = new Intent(ScreenRecorderService.ACTION).setPackage(app.getPackageName());
        assertTrue(app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                recorder[0] = IScreenRecorder.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE));
        assertTrue("bound", Host.until(() -> recorder[0] != null));
        IScreenRecorder screen = recorder[0];
        assertFalse(screen.isRecording());
        assertNull("nothing recorded yet", screen.getLatestRecording());
        screen.setCropRect(new Rect(0, 0, 100, 100));
        screen.setSavePath(new java.io.File(app.getCacheDir(), "records/a.mp4").getPath());
        screen.startRecord();
        assertFalse("no screen-capture permission, no recording", screen.isRecording());
        assertFalse(screen.isPaused());

        // the embedding app hands over the user's screen-capture consent
        com.rentevio.host.SurfaceEncoderShadow.install();
        Host.microphone(app);
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.media.projection.MediaProjectionManager projections = (android.media.projection.MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        android.media.projection.MediaProjection projection = projections.getMediaProjection(android.app.Activity.RESULT_OK, Host.screenCaptureGrant());
        ScreenRecorderService.setupMediaProjection(projection);
        screen.startRecord();
        assertTrue("recording", screen.isRecording());
        // the screen under Robolectric never changes: the last frame is repeated at the frame rate
        screen.keepStaticFrame();
        Host.idleFor(500);
        screen.pause();
        assertTrue(screen.isPaused());
        Host.idleFor(300);
        screen.resume();
        assertFalse(screen.isPaused());
        Host.idleFor(500);
        assertTrue("the position runs", screen.getCurrentPosition() > 0);
        screen.stopRecord();
        assertFalse(screen.isRecording());
        java.io.File file = new java.io.File(screen.getLatestRecording());
        assertTrue(file.getPath(), file.getPath().endsWith("records/a.mp4") && Host.until(() -> file.length() > 0));

        // again while another user of the microphone already streams it: the voice track joins
        final boolean[] voiceOn = new boolean[1];
        AudioRecorder.OnStreamListener voiceStream = new AudioRecorder.OnStreamListener() {
            @Override
            public void onStreamStarted(AudioRecorder recorder, MediaFormat format) {
                voiceOn[0] = true;
            }

            @Override
            public void onStreamData(AudioRecorder recorder, byte[] buffer, int offset, int length, long timeUs, int flags) {
            }

            @Override
            public void onStreamStoped(AudioRecorder recorder) {
            }
        };
        AudioRecorder.getInstance().start(voiceStream);
        assertTrue(Host.until(() -> voiceOn[0]));
        screen.setSavePath(new java.io.File(app.getCacheDir(), "records/b.mp4").getPath());
        screen.startRecord();
        screen.keepStaticFrame();
        Host.idleFor(500);
        assertTrue("the file gets frames", screen.getCurrentPosition() > 0);
        screen.stopRecord();
        AudioRecorder.getInstance().stop(voiceStream);
    }
}
