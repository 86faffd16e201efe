package com.rentevio.smartclass.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.rentevio.host.BigScreenRig;
import com.rentevio.host.BigScreenTest;
import com.rentevio.smartclass.teaapp.MainControl;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * The camera button: the system camera takes the photo, the crop screen crops it, and the cropped
 * photo goes to the big screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoToScreenTest extends BigScreenTest {

    @Test
    public void thePhotoIsCroppedAndSentToTheScreen() throws Exception {
        // Camera permission is granted up front, so the camera button starts capture without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        rig = new BigScreenRig(folder.newFolder("screen"));
        MainControl activity = rig.launch();
        assertTrue(rig.connect());

        activity.findViewById(R.id.camera).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // the system camera writes its photo where it was asked to
        Uri target = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // This is a 160 by 120 JPEG, and the crop must keep the width of 160, which is checked
        // after cropping.
        Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(target, () -> new ByteArrayInputStream(photo.toByteArray()));
        // The data intent is null, because the result is the file at EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("the photo goes to the crop screen", UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        // The crop screen really runs with the app's intent, and its result is handed back the
        // same way the camera's was.
        Activity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        Intent cropped = shadowOf(cropper).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        File croppedFile = new File(UCrop.getOutput(cropped).getPath());
        assertEquals(160, BitmapFactory.decodeFile(croppedFile.getPath()).getWidth());
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, cropped);

        assertTrue("the cropped photo goes to the screen", saw("ik -- opens"));
        // The opened file must be the cropped one, not the original capture.
        assertTrue(saw(croppedFile.getName()));
    }
}
