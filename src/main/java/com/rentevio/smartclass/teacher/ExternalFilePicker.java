/*
 * Lets a caller pick a file through FileViewer or take a camera photo, optionally crops an image
 * result to a square, and returns the chosen uri in the "uri" extra. onCreate reads the "crop" and
 * "capture" flags and starts one child activity. onActivityResult then routes request 1 (file
 * viewer), request 2 (camera) or the crop result, and each route ends in finishWithResult or in a
 * further startCrop. captureUri is shared by onCreate, the camera branch and onSaveInstanceState,
 * so a recreated activity still knows where the photo was written.
 */
package com.rentevio.smartclass.teacher;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.rentevio.common.util.BitmapUtils;
import com.rentevio.common.util.FileUtils;
import com.rentevio.ik.AppConfig;
import com.rentevio.ik.BaseActivity;
import com.rentevio.ik.CaptureActivityAnyOrientation;
import com.rentevio.ik.fm.FileViewer;
import com.rentevio.smartclass.teacher.media.MediaHelper;
import com.soundcloud.android.crop.Crop;

import java.io.File;

public class ExternalFilePicker extends BaseActivity {
    /**
     * Set from the "crop" extra. When true, viewer picks whose mime type starts with image/ and
     * every camera photo go through startCrop before returning.
     */
    private boolean cropAfterPick;
    /**
     * Target of the camera capture; it is replaced by the rotated copy when the photo needed
     * rotating.
     */
    private Uri captureUri;

    /**
     * Crops into <storage>/Crop under the source's last path segment, so a source ending in
     * IMG_1.jpg is cropped to Crop/IMG_1.jpg. If the folder cannot be created, the activity ends
     * with no result.
     */
    private void startCrop(Uri srcUri) {
        File dir = new File(AppConfig.getStorageDir(), "Crop");
        boolean mkdirs = true;
        if (!dir.exists())
            mkdirs = dir.mkdirs();
        if (!mkdirs) {
            finishWithResult(null);
            return;
        }

        Uri dstUri = Uri.fromFile(new File(dir, srcUri.getLastPathSegment()));
        Crop.of(srcUri, dstUri).asSquare().start(this);
    }

    /**
     * A null uri skips setResult, so the caller gets the default RESULT_CANCELED.
     */
    private void finishWithResult(Uri uri) {
        if (uri != null) {
            Intent result = new Intent();
            result.putExtra("uri", uri);
            setResult(RESULT_OK, result);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1: {
                if (resultCode == RESULT_OK) {
                    final Uri uri = data.getParcelableExtra("uri");
                    if (cropAfterPick && MediaHelper.getMimeType(uri).startsWith("image/")) {
                        startCrop(uri);
                    } else {
                        finishWithResult(uri);
                    }
                } else {
                    finishWithResult(null);
                }
                break;
            }
            // The camera writes to the uri chosen in onCreate, kept across recreation in the
            // saved state; if it is missing, the result falls through to cancel.
            case 2: {
                if (resultCode == RESULT_OK && captureUri != null) {
                    FileUtils.scanUri(AppConfig.getContext(), captureUri);
                    File temp = new File(captureUri.getPath());
                    if (temp.exists()) {
                        // The stored rotation is applied to the pixels: the bitmap is decoded,
                        // rotated and saved as a JPEG named by System.nanoTime() under .temp.
                        // captureUri moves to that copy only if the save produced a file;
                        // otherwise the original photo is used.
                        final int r = BitmapUtils.getRotationDegree(temp.getAbsolutePath());
                        if (r != 0) {
                            Log.e("图片旋转了", r + "度");
                            final Bitmap src = BitmapUtils.decode(AppConfig.getContext(), temp);
                            if (src != null) {
                                final Bitmap rotated = BitmapUtils.rotate(src, r);
                                // When rotate hands back the same bitmap, no new image exists, so
                                // nothing is saved.
                                if (rotated != null && src != rotated) {
                                    final File dst = new File(AppConfig.getStorageDir(), ".temp");
                                    final File target = BitmapUtils.save(rotated, dst, String.valueOf(System.nanoTime()), Bitmap.CompressFormat.JPEG);
                                    if (target != null && target.exists()) {
                                        captureUri = Uri.fromFile(target);
                                    }
                                }
                                BitmapUtils.recycle(rotated);
                                BitmapUtils.recycle(src);
                            }
                        }
                    }
                    if (cropAfterPick) {
                        startCrop(captureUri);
                    } else {
                        finishWithResult(captureUri);
                    }
                } else {
                    finishWithResult(null);
                }
                break;
            }
            // Result of the crop started by startCrop. The cropped file is handed to
            // FileUtils.scanFile before its uri is returned.
            case 6709: {
                if (resultCode == RESULT_OK) {
                    Uri outUri = data.getParcelableExtra("output");
                    if (outUri != null) {
                        Log.d("Crop photo", outUri.toString());
                        File copy = new File(outUri.getPath());
                        FileUtils.scanFile(AppConfig.getContext(), copy);
                    }
                    finishWithResult(outUri);
                } else {
                    finishWithResult(null);
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cropAfterPick = getIntent().getBooleanExtra("crop", false);
        final boolean fromCamera = getIntent().getBooleanExtra("capture", false);
        // On recreation only captureUri is restored and no child is relaunched, because the
        // earlier picker or camera still delivers its result to the new instance.
        if (savedInstanceState != null) {
            captureUri = savedInstanceState.getParcelable("captureUri");
        } else if (fromCamera) {
            captureUri = CaptureActivityAnyOrientation.captureWithActivity(this, 2);
        } else {
            startActivityForResult(new Intent(this, FileViewer.class), 1);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("captureUri", captureUri);
    }
}
