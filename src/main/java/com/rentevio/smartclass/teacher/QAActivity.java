/*
 * Gets an image and sends it as a MsgQA. The "content_source" extra picks either the camera
 * (request 126) or the ImagePicker gallery (request 127). The chosen image is cropped with Crop,
 * compressed by ImageCompressor into MediaHelper.compressDir, and sent with action 2 and the file
 * bytes as data. Camera photos have their stored rotation applied first, as in ExternalFilePicker.
 * Any branch that does not lead to the next step ends in a deferred finish, which a newly arrived
 * intent can cancel once through resumedFromNewIntent.
 */
package com.rentevio.smartclass.teacher;

import android.app.ActivityManager;
import android.content.Context;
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
import com.rentevio.smartclass.msg.MsgQA;
import com.rentevio.smartclass.teacher.album.ImagePicker;
import com.rentevio.smartclass.teacher.media.MediaHelper;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.List;

import image.compress.core.CompressListener;
import image.compress.core.ImageCompressor;

public class QAActivity extends BaseActivity {
    /**
     * Holds the camera target, then the rotated copy, or else the gallery uri; cropImage reads it.
     */
    private Uri imageUri;
    /**
     * Set by onNewIntent, so the deferred finish queued by an earlier result is skipped once and
     * the new request keeps the activity alive.
     */
    private boolean resumedFromNewIntent;

    /**
     * Returns without sending when the cache folder cannot be made. Only a successful compression
     * sends and finishes; onError just prints the stack trace.
     */
    private void uploadImage(final File imageFile) {
        final File cacheDir = MediaHelper.compressDir;
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                return;
            }
        }
        ImageCompressor.with(getApplicationContext()).load(imageFile).ignoreBelow(128).setTargetDir(cacheDir.getAbsolutePath()).setCompressListener(new CompressListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(File file) {
                final TeacherConnection connection = App.getConnection();
                if (connection != null) {
                    final MsgQA msg = new MsgQA();
                    msg.action = 2;
                    msg.content = null;
                    msg.setData(FileUtils.readFile(file));
                    connection.send(null, msg);
                }
                QAActivity.this.finish();
                // getRunningTasks(1) gives the foreground task. If its top activity belongs to
                // another package, this app's MainActivity is started.
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    List<ActivityManager.RunningTaskInfo> infos = am.getRunningTasks(1);
                    if (infos != null && infos.size() == 1) {
                        ActivityManager.RunningTaskInfo task = infos.get(0);
                        if (!getApplicationContext().getPackageName().equals(task.topActivity.getPackageName())) {
                            startActivity(new Intent(QAActivity.this, MainActivity.class));
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Unlike startCrop in ExternalFilePicker, this crop has no square constraint. It returns false
     * when the Crop folder cannot be created, letting onActivityResult fall through to its finish.
     */
    private boolean cropImage(Uri srcUri) {
        final File dir = new File(AppConfig.getStorageDir(), "Crop");
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return false;
            }
        }
        Uri dstUri = Uri.fromFile(new File(dir, srcUri.getLastPathSegment()));
        Crop.of(srcUri, dstUri).start(QAActivity.this);
        return true;
    }

    private void handleContentSource(Intent intent) {
        // A missing extra or Screenshot reaches finish(); Camera and Gallery return after starting
        // their child activity.
        final ContentSource source = (ContentSource) intent.getSerializableExtra("content_source");
        if (source != null) {
            switch (source) {
                case Screenshot:
                    break;
                case Camera:
                    imageUri = CaptureActivityAnyOrientation.captureWithActivity(QAActivity.this, 126);
                    return;
                case Gallery:
                    startActivityForResult(new Intent(QAActivity.this, ImagePicker.class), 127);
                    return;
                default:
                    return;
            }
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is RESULT_OK. Cancelled results, and failures in any branch, skip the returns below
        // and reach the deferred finish.
        if (126 == requestCode && -1 == resultCode) {
            // 拍照上传需要增加旋转的功能
            FileUtils.scanUri(QAActivity.this, imageUri);
            File temp = new File(imageUri.getPath());
            // A missing photo file skips both rotation and crop.
            if (temp.exists()) {
                final int r = BitmapUtils.getRotationDegree(temp.getAbsolutePath());
                if (r != 0) {
                    Log.e("图片旋转了", r + "度");
                    final Bitmap src = BitmapUtils.decode(AppConfig.getContext(), temp);
                    if (src != null) {
                        final Bitmap rotated = BitmapUtils.rotate(src, r);
                        if (rotated != null && src != rotated) {
                            final File dst = new File(AppConfig.getStorageDir(), ".temp");
                            final File target = BitmapUtils.save(rotated, dst, String.valueOf(System.nanoTime()), Bitmap.CompressFormat.JPEG);
                            if (target != null && target.exists()) {
                                imageUri = Uri.fromFile(target);
                            }
                        }
                        BitmapUtils.recycle(rotated);
                        BitmapUtils.recycle(src);
                    }
                }
                if (cropImage(imageUri)) {
                    return;
                }
            }
        } else if (127 == requestCode && -1 == resultCode) {
            // The gallery answer uses the intent's data uri, not a "uri" extra.
            imageUri = data.getData();
            if (imageUri != null && cropImage(imageUri)) {
                return;
            }
        } else if (6709 == requestCode && -1 == resultCode) {
            // The crop result carries the cropped file in the "output" extra. After the scan, the
            // upload is responsible for finishing.
            Uri outUri = data.getParcelableExtra("output");
            if (outUri != null) {
                Log.d("Crop photo", outUri.toString());
                FileUtils.scanFile(AppConfig.getContext(), new File(outUri.getPath()));

                uploadImage(new File(outUri.getPath()));
                return;
            }
        }
        runLater(new Runnable() {
            @Override
            public void run() {
                if (resumedFromNewIntent) {
                    resumedFromNewIntent = false;
                    return;
                }
                QAActivity.this.finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleContentSource(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        resumedFromNewIntent = true;
        handleContentSource(intent);
    }

    /**
     * Read from the "content_source" extra as a Serializable; Screenshot starts nothing and ends
     * the activity.
     */
    public enum ContentSource {
        Camera,
        /**
         * 相册
         */
        Gallery,
        /**
         * 屏幕截图
         */
        Screenshot
    }
}
