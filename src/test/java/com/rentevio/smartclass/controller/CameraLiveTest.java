package com.rentevio.smartclass.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.rentevio.host.BigScreenRig;
import com.rentevio.host.BigScreenTest;
import com.rentevio.host.Host;
import com.rentevio.host.SurfaceEncoderShadow;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.core.ProjectionConsentActivity;
import com.rentevio.smartclass.teaapp.MainControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import standin.StandIn;

/**
 * The camera live from the main screen's live button: the phone's back camera streamed to the big
 * screen, tap to focus, a snapshot saved, and the live giving way to the screen cast.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = SurfaceEncoderShadow.class)
public class CameraLiveTest extends BigScreenTest {

    @Test
    public void theCameraStreamsFocusesSnapsAndGivesWayToTheScreenCast() throws Exception {
        SurfaceEncoderShadow.install();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Robolectric has no cameras until one is registered; this adds the back camera the live
        // streams from.
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        rig = new BigScreenRig(folder.getRoot(), "--students", "s1:Alice");
        MainControl main = rig.launch();
        assertTrue(rig.connect());
        // The live button needs the remote control online, not just the link.
        assertTrue(Host.until(() -> Config.getRemoteControl() != null && Config.getRemoteControl().isOnline()));

        main.findViewById(R.id.live).performClick();
        // Robolectric does not launch started activities, so the one the live button asked for is
        // built from its intent.
        CameraLiveActivity live = Robolectric.buildActivity(CameraLiveActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TextureView preview = live.findViewById(R.id.textureView);
        // the phone's renderer hands the preview its surface
        SurfaceTexture texture = new SurfaceTexture(false);
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, preview.getWidth(), preview.getHeight());
        assertTrue("the camera goes live", saw("ik <- MsgLiveOpen"));
        assertTrue(saw("ik <- MsgLiveData"));
        View snap = live.findViewById(R.id.camera);
        assertTrue("the snapshot button comes with the stream", Host.until(() -> snap.getVisibility() == View.VISIBLE));

        long down = SystemClock.uptimeMillis();
        // A down and an up 80 ms apart, one pixel from each other, make a tap rather than a drag.
        preview.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 120, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, 101, 120, 0));
        // The camera is read from the activity's private field named camera.
        Camera camera = ReflectionHelpers.getField(live, "camera");
        assertTrue("a tap focuses there", shadowOf(camera).hasRequestedAutoFocus());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
        // Reports a successful focus so the indicator switches to its focused drawable.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        android.widget.ImageView indicator = live.findViewById(R.id.focusIndicator);
        assertEquals("focused", com.rentevio.media.R.drawable.rentevio__ic_focus_focused, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        assertTrue("the marker shows", indicator.isShown());

        snap.performClick();
        // Exactly one .jpg is expected, so a file left from an earlier capture would fail this
        // check.
        File[] photos = Config.getMediaDir(live, "Camera").listFiles();
        assertNotNull(photos);
        assertTrue("the snapshot is saved", photos.length == 1 && photos[0].getName().endsWith(".jpg") && photos[0].length() > 0);

        // The log is cleared so the next MsgLiveOpen seen belongs to the cast, not the camera
        // live.
        StandIn.clearLog();
        main.findViewById(R.id.customLayer).findViewById(R.id.miracast).performClick();
        Host.answerScreenCapture(ProjectionConsentActivity.class, ReflectionHelpers.getField(Config.getRemoteControl(), "service"));
        // The live must close before the cast opens.
        assertTrue("the camera live closes for the screen cast", saw("ik <- MsgLiveClose"));
        assertTrue(Host.until(live::isFinishing));
        assertTrue("and the cast opens", saw("ik <- MsgLiveOpen"));
    }
}
