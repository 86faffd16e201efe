package com.rentevio.smartclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.TextureView;

import com.rentevio.host.Host;
import com.rentevio.host.SurfaceEncoderShadow;
import com.rentevio.smartclass.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * CameraActivity answering other apps' capture intents: a photo taken and a video recorded from
 * the phone's camera, each saved and returned as the result.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = SurfaceEncoderShadow.class)
public class CameraActivityTest {

    /** The capture screen for action, with its preview's surface handed over as the renderer does. */
    private static CameraActivity capture(String action) {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, new Intent(action)).setup().get();
        TextureView preview = activity.findViewById(R.id.textureView);
        SurfaceTexture texture = new SurfaceTexture(false);
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, preview.getWidth(), preview.getHeight());
        return activity;
    }

    /** OK on the shown result: the file the activity returns. */
    private static File submit(CameraActivity activity) throws InterruptedException {
        assertTrue("the result is shown", Host.until(() -> activity.findViewById(R.id.ok).isShown()));
        activity.findViewById(R.id.ok).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri result = shadowOf(activity).getResultIntent().getData();
        return new File(result.getPath());
    }

    @Test
    public void aPhotoAndAVideoAreTakenSavedAndReturned() throws Exception {
        Host.prepare(RuntimeEnvironment.getApplication());
        SurfaceEncoderShadow.install();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        CameraActivity photo = capture(MediaStore.ACTION_IMAGE_CAPTURE);
        // a tap in the top left quarter of the portrait screen focuses there: in the axes of the
        // sensor, mounted at 90 degrees, that is its bottom left
        Camera camera = ReflectionHelpers.callInstanceMethod(photo, "getCamera");
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setMaxNumFocusAreas(1);
        camera.setParameters(parameters);
        View preview = photo.findViewById(R.id.aspectLayout);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, preview.getWidth() / 4f, preview.getHeight() / 4f, 0));
        }
        Rect focus = camera.getParameters().getFocusAreas().get(0).rect;
        assertEquals(-500, focus.centerX(), 10);
        assertEquals(500, focus.centerY(), 10);
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        photo.findViewById(R.id.takePhoto).performClick();
        File picture = submit(photo);
        assertTrue(picture.getName(), picture.getName().endsWith(".jpg") && picture.length() > 0);

        CameraActivity video = capture(MediaStore.ACTION_VIDEO_CAPTURE);
        assertTrue("the camera streams", Host.until(() -> ReflectionHelpers.getField(video, "mMediaFormat") != null));
        video.findViewById(R.id.takePhoto).performClick();
        Host.idleFor(500);
        video.findViewById(R.id.takePhoto).performClick();
        File movie = submit(video);
        assertTrue(movie.getName(), movie.getName().endsWith(".mp4") && movie.length() > 0);
    }
}
