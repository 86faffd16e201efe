/*
 * Barcode capture screen held in sensor-driven landscape, plus two helpers that launch the system
 * camera to save a photo. Both helpers pick a new JPEG file under the public Pictures directory
 * and hand the camera a Uri for it: from FileProvider.a after Marshmallow, or a file Uri before.
 * They return the file Uri, or null when the directory is unusable or no camera activity exists.
 */
package com.rentevio.ik;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.rentevio.common.util.CommonUtils;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.File;

public class CaptureActivityAnyOrientation extends CaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate runs, so the scanner is laid out in landscape from the
        // start; either landscape direction follows the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        super.onCreate(savedInstanceState);
    }

    public static Uri captureWithActivity(Activity activity, int requestCode) {
        File picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Continues only if the directory exists or mkdirs creates it; otherwise execution falls
        // through to return null.
        if (picDir != null && (picDir.isDirectory() || picDir.mkdirs())) {
            // The file name is generateFileName("Photo_") with ".jpg" appended.
            File photoFile = new File(picDir, CommonUtils.generateFileName("Photo_") + ".jpg");
            Uri uri;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // 判断是否是AndroidN以及更高的版本
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                // The authority is the package name with ".fileprovider" appended; the read grant
                // lets the camera app open this Uri.
                uri = FileProvider.a(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", photoFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(photoFile);
            }

            try {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                activity.startActivityForResult(intent, requestCode);
                // Returns a file Uri for the same path even when the camera got a FileProvider
                // Uri, so callers always receive a file-scheme Uri.
                return Uri.fromFile(photoFile);
            } catch (ActivityNotFoundException e) {
                // No activity handles image capture: the trace is printed and null is returned
                // below.
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same steps as captureWithActivity, but the context comes from fragment.o() and the intent is
     * launched through fragment.a.
     */
    public static Uri captureWithFragment(android.support.v4.app.g fragment, int requestCode) {
        File picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (picDir != null && (picDir.isDirectory() || picDir.mkdirs())) {
            File photoFile = new File(picDir, CommonUtils.generateFileName("Photo_") + ".jpg");
            Uri uri;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // 判断是否是AndroidN以及更高的版本
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                Context context = fragment.o();
                uri = FileProvider.a(context, context.getApplicationContext().getPackageName() + ".fileprovider", photoFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(photoFile);
            }

            try {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                fragment.a(intent, requestCode);
                return Uri.fromFile(photoFile);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
