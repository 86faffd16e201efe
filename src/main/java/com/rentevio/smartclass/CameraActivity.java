/*
 * Shows a full-screen camera preview and, depending on the launching intent's action, captures
 * either a still frame or a video, then returns the chosen file's Uri as the activity result. Both
 * `onResume` and the preview's surface becoming available call `startLive`. It checks permissions
 * and creates a `CameraRecord` only once both the permissions and the `SurfaceTexture` are
 * present; `onPause` and surface destruction undo this through `stopLive`. Videos are recorded by
 * passing the encoded stream from the `CameraRecord` callbacks into a `MediaRecorder` built with
 * the format reported in `onStreamStarted`. After a capture, cancel and ok buttons replace the
 * shutter until the user decides; tapping the preview focuses on the tapped spot.
 */
package com.rentevio.smartclass;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.grafika.CameraRecord;
import com.android.grafika.CameraUtils;
import com.android.grafika.MediaRecorder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.rentevio.common.utils.BitmapUtil;
import com.rentevio.common.utils.FileUtil;
import com.rentevio.common.utils.Util;
import com.rentevio.common.widget.AspectRatioFrameLayout;
import com.rentevio.smartclass.core.R;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CameraActivity extends BaseActivity implements
        TextureView.SurfaceTextureListener,
        CameraRecord.OnStreamListener {

    /**
     * Compared with `getIntent().getAction()` in several places. Only this exact string selects
     * the video path; any other action, including null, takes the photo path. It is the same value
     * as the platform's `MediaStore.ACTION_VIDEO_CAPTURE`.
     */
    public static final String ACTION_VIDEO_CAPTURE = "android.media.action.VIDEO_CAPTURE";
    public static final String ACTION_IMAGE_CAPTURE = MediaStore.ACTION_IMAGE_CAPTURE;

    /**
     * Request code passed to `requestPermissions` and matched again in
     * `onRequestPermissionsResult`.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    private static final String TAG = CameraActivity.class.getSimpleName();

    /**
     * Missing permissions gathered by `startLive`. It is cleared as soon as it is copied into the
     * request array, so repeated calls never pile up duplicates.
     */
    private List<String> permissionList = new ArrayList<>();
    /**
     * True while a permission dialog is pending. `startLive` returns early during that time, so
     * the `onResume` that follows the dialog does not ask a second time.
     */
    private boolean isRequestPermissions = false;

    private AspectRatioFrameLayout aspectLayout;
    private ImageView focusIndicator;
    private TextureView previewView;
    /**
     * Non-null only between `onSurfaceTextureAvailable` and `onSurfaceTextureDestroyed`;
     * `startLive` opens the camera only while it is set.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Wraps `surfaceTexture` for `CameraRecord`, and is released in `stopLive` after the camera
     * stops.
     */
    private Surface surface;
    /**
     * Non-null exactly while the preview is live. `getCamera` and `calculateTapArea` depend on it.
     */
    private CameraRecord cameraRecord;

    private ImageView mTakePhotoButton;
    private ImageView mCancel;
    private ImageView mOk;
    private ImageView mResultImageView;
    private TextView mRecordTimeTextView;
    /**
     * Set while a captured file is on screen waiting for ok or cancel. `startLive` keeps those
     * buttons instead of restoring the shutter.
     */
    private Uri mResultUri;

    /**
     * True from the `autoFocus` request until its callback. It blocks further taps, and `stopLive`
     * clears it so a late callback does nothing.
     */
    private boolean mFocusing;
    /**
     * Touch slop and the ACTION_DOWN position, used to tell a tap from a drag.
     */
    private float mTouchSlop;
    private float mTouchX;
    private float mTouchY;

    private File mMediaFile;
    private MediaRecorder mMediaRecorder;
    /**
     * Encoder output format from `onStreamStarted`, cleared in `onStreamStoped`; `startRecord`
     * refuses to begin without it.
     */
    private MediaFormat mMediaFormat;
    /**
     * Reused for every frame passed to the recorder, so no allocation happens per frame.
     */
    private MediaCodec.BufferInfo mBufferInfo;

    /**
     * Runs on the main looper because the task updates a `TextView`.
     */
    private final Handler mMediaRecorderHandler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself each second while a recorder exists. Once the recorder is null it clears
     * the label instead, which `stopRecord` relies on when it calls `run()` directly.
     */
    private final Runnable mMediaRecorderTask = new Runnable() {
        @Override
        public void run() {
            if (mMediaRecorder != null) {
                long recordUs = mMediaRecorder.getRecordTime();
                mRecordTimeTextView.setText(Util.generateTime(recordUs));
                // 每秒刷新一次
                mMediaRecorderHandler.postDelayed(mMediaRecorderTask, 1000);
            } else {
                mRecordTimeTextView.setText("");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置黑色背景
        getWindow().setBackgroundDrawable(new ColorDrawable(0xff000000));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.core__activity_camera);
        aspectLayout = (AspectRatioFrameLayout) findViewById(R.id.aspectLayout);
        previewView = (TextureView) findViewById(R.id.textureView);
        previewView.setSurfaceTextureListener(this);
        focusIndicator = (ImageView) findViewById(R.id.focusIndicator);
        mResultImageView = (ImageView) findViewById(R.id.resultImageView);
        mResultImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // view的tag属性为"landscape"，说明需要强制横屏方式
        if ("landscape".equals(previewView.getTag())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        mRecordTimeTextView = (TextView) findViewById(R.id.time);
        mTakePhotoButton = (ImageView) findViewById(R.id.takePhoto);
        mCancel = (ImageView) findViewById(R.id.cancel);
        mOk = (ImageView) findViewById(R.id.ok);
        // Returning true for every event keeps ACTION_UP coming after ACTION_DOWN. Example: down
        // at (100,100) and up at (103,104) gives d = 5, which counts as a tap if the slop is
        // larger. Focus runs only while a camera is live.
        aspectLayout.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    mTouchSlop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                    mTouchX = event.getX();
                    mTouchY = event.getY();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    float dx = event.getX() - mTouchX;
                    float dy = event.getY() - mTouchY;
                    float d = (float) Math.sqrt(dx * dx + dy * dy);
                    Camera camera = getCamera();
                    if (camera != null && d < mTouchSlop) {
                        focusOnTouch(camera, event.getX(), event.getY());
                    }
                    break;
                }
            }
            return true;
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so they neither change the volume nor reach other handlers.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                // 屏蔽音量加减键
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Whichever of this callback or `onResume` comes last finds both the texture and the
        // permissions in place and starts the camera.
        this.surfaceTexture = surfaceTexture;
        startLive();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        //ignore
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The camera must stop before the texture goes away. Returning true lets the `TextureView`
        // release the texture.
        stopLive();
        this.surfaceTexture = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        //ignore
    }

    @Override
    protected void onResume() {
        super.onResume();
        startLive();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Also stops any recording in progress, discarding its file through `stopRecord(false)`.
        stopLive();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            isRequestPermissions = false;
            // An empty `grantResults`, as when the request is interrupted, counts as all granted.
            // `startLive` then checks again and asks again if needed. Any denial closes the
            // activity.
            boolean allGrant = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGrant = false;
                    break;
                }
            }
            if (allGrant) {
                startLive();
            } else {
                finish();
            }
        }
    }

    private Camera getCamera() {
        // Null whenever the preview is not live.
        return cameraRecord != null ? cameraRecord.getCamera() : null;
    }

    /**
     * 开始直播
     */
    private void startLive() {
        // Returning here while a request is pending avoids stacking permission dialogs.
        if (isRequestPermissions) {
            Log.i(TAG, "正在请求用户授权");
            return;
        }
        // 检查权限，权限不足则申请权限
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.CAMERA);
        }
        // 录制视频时，还需要录音权限
        if (ACTION_VIDEO_CAPTURE.equals(getIntent().getAction())) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        // 请求权限列表中的权限
        if (permissionList.size() > 0) {
            // The flag is set only when a request really goes out; the else branch runs with every
            // permission held.
            String[] permissions = new String[permissionList.size()];
            permissionList.toArray(permissions);
            permissionList.clear();
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
            isRequestPermissions = true;
        }
        // 拥有权限时开始直播
        else {
            // Idempotent: it does nothing if the camera is already live or no texture exists yet.
            // The preview's current size is passed to `CameraRecord`.
            if (cameraRecord == null && surfaceTexture != null) {
                Log.i(TAG, "开始直播");
                CameraRecord.Quality quality = CameraRecord.Quality.HD;
                surface = new Surface(surfaceTexture);
                cameraRecord = new CameraRecord(this, surface,
                        previewView.getWidth(), previewView.getHeight(), quality, this);
                cameraRecord.start();
                // After a pause and resume with a result still shown, the shutter stays hidden.
                if (mResultUri != null) {
                    return;
                }
                resetTakePhotoButtonAction();
            }
        }
    }

    /**
     * 停止直播
     */
    private void stopLive() {
        // 停止视频录制
        stopRecord(false);
        // 停止直播
        if (cameraRecord != null) {
            // Clearing `mFocusing` makes a pending autofocus callback skip its work.
            cameraRecord.stop();
            cameraRecord = null;
            mFocusing = false;
            Log.i(TAG, "结束直播");
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * 执行拍照
     */
    private void takePhoto() {
        // 获取图片
        Bitmap bitmap = previewView.getBitmap(
                previewView.getWidth(), previewView.getHeight()
        );
        // 保存图片
        if (bitmap != null) {
            // The captured photo is the `TextureView`'s current content at the view's size, not a
            // separate full-resolution shot.
            File mediaDir = getMediaDir();
            // `mkdirs` is attempted only when the path is not already a directory; on failure
            // nothing is saved.
            if (!mediaDir.isDirectory() && !mediaDir.mkdirs()) {
                Log.e(TAG, "创建目录失败");
                return;
            }
            // Saved as JPEG under an `IMG_` name built by `Util.addDateTime`. A null return means
            // the save failed, and no result is shown.
            File f = BitmapUtil.saveBitmap(bitmap, mediaDir, Util.addDateTime("IMG_"), Bitmap.CompressFormat.JPEG);
            // 让媒体库感知到媒体文件的存在
            if (f != null) {
                FileUtil.fileScan(this, f);
                showResult(f);
            }
        }
    }

    /**
     * The shutter's action follows the intent's action. In video mode one click starts recording
     * and the next stops it, decided by whether `mMediaRecorder` exists.
     */
    private void resetTakePhotoButtonAction() {
        // 录制视频
        if (ACTION_VIDEO_CAPTURE.equals(getIntent().getAction())) {
            mTakePhotoButton.setImageResource(R.drawable.core__camera_video_start);
            mTakePhotoButton.setBackground(null);
            mTakePhotoButton.setOnClickListener(v -> {
                if (mMediaRecorder != null) {
                    stopRecord(true);
                } else {
                    startRecord();
                }
            });
        }
        // 拍摄照片
        else {
            mTakePhotoButton.setImageResource(R.drawable.core__camera_take_photo);
            mTakePhotoButton.setBackground(null);
            mTakePhotoButton.setOnClickListener(v -> takePhoto());
        }
        // 显示拍照按钮
        mTakePhotoButton.setVisibility(View.VISIBLE);
    }

    /**
     * 显示结果
     */
    private void showResult(File f) {
        // The Uri is kept for `submitResult`; the shutter is hidden until `discardResult` puts it
        // back.
        mResultUri = Uri.fromFile(f);
        mCancel.setVisibility(View.VISIBLE);
        mCancel.setOnClickListener(v -> discardResult());
        mOk.setVisibility(View.VISIBLE);
        mOk.setOnClickListener(v -> submitResult());
        mTakePhotoButton.setVisibility(View.GONE);
        mResultImageView.setVisibility(View.VISIBLE);
        RequestOptions options;
        // For a video, the playback icon stays as the foreground image and a click opens the file
        // through `CFileProvider.openUri`. For a photo, the foreground is cleared.
        if (ACTION_VIDEO_CAPTURE.equals(getIntent().getAction())) {
            mResultImageView.setImageResource(R.drawable.core__media_playback);
            mResultImageView.setOnClickListener(v -> CFileProvider.openUri(v.getContext(), mResultUri));
            options = new RequestOptions().skipMemoryCache(false).centerCrop();
        } else {
            mResultImageView.setImageBitmap(null);
            options = new RequestOptions().skipMemoryCache(false);
        }
        // The custom target puts the loaded image in the view's background, so a video's playback
        // icon, set as the foreground, stays drawn on top of it.
        Glide.with(this)
                .load(f)
                .apply(options)
                .into(new ImageViewTarget<Drawable>(mResultImageView) {
                    @Override
                    public void setDrawable(Drawable drawable) {
                        view.setBackground(drawable);
                    }

                    @Override
                    protected void setResource(@Nullable Drawable drawable) {
                        view.setBackground(drawable);
                    }
                });
    }

    /**
     * 抛弃已采集的图片
     */
    private void discardResult() {
        // Only the on-screen state is reset; the captured file itself is left on disk.
        mResultUri = null;
        mResultImageView.setVisibility(View.GONE);
        mResultImageView.setImageBitmap(null);
        mCancel.setVisibility(View.GONE);
        mCancel.setOnClickListener(null);
        mOk.setVisibility(View.GONE);
        mOk.setOnClickListener(null);
        resetTakePhotoButtonAction();
    }

    /**
     * 提交文件
     */
    private void submitResult() {
        // The result data is the `file:` Uri built in `showResult`.
        Intent intent = new Intent();
        intent.setData(mResultUri);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Shows the success or failure icon, then scales the indicator back from 1.2 to 1 over 300 ms
     * and removes its image when the animation ends.
     */
    private void onFocusFinish(boolean ok) {
        // 更改指示器图标
        focusIndicator.setImageResource(ok ? com.rentevio.media.R.drawable.rentevio__ic_focus_focused : com.rentevio.media.R.drawable.rentevio__ic_focus_failed);
        // 设置动画
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(focusIndicator, "scaleX", focusIndicator.getScaleX(), 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(focusIndicator, "scaleY", focusIndicator.getScaleY(), 1f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY);
        set.setDuration(300);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // 移除指示器
                focusIndicator.setImageDrawable(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        set.start();
    }

    private void onFocusing(float x, float y) {
        // 设置焦点指示器位置
        focusIndicator.setX(x - focusIndicator.getWidth() / 2);
        focusIndicator.setY(y - focusIndicator.getHeight() / 2);
        // 更改指示器图标
        focusIndicator.setImageResource(com.rentevio.media.R.drawable.rentevio__ic_focus_focusing);
        // 设置动画
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(focusIndicator, "scaleX", focusIndicator.getScaleX(), 1.2f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(focusIndicator, "scaleY", focusIndicator.getScaleY(), 1.2f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY);
        set.setDuration(300);
        set.start();
    }

    private void focusOnTouch(Camera camera, float x, float y) {
        // Ignored while a focus request is in flight.
        if (mFocusing) {
            return;
        }
        // The metering area is 1.5 times the size of the focus area: 450 units square against 300.
        Rect focusRect = calculateTapArea(x, y, 1f);
        Rect meteringRect = calculateTapArea(x, y, 1.5f);
        // Any running autofocus is cancelled before the mode and areas change.
        camera.cancelAutoFocus();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        // Focus or metering areas are set only when the camera reports support for at least one.
        if (parameters.getMaxNumFocusAreas() > 0) {
            List<Camera.Area> focusAreas = new ArrayList<>();
            focusAreas.add(new Camera.Area(focusRect, 1000));
            parameters.setFocusAreas(focusAreas);
        }
        if (parameters.getMaxNumMeteringAreas() > 0) {
            List<Camera.Area> meteringAreas = new ArrayList<>();
            meteringAreas.add(new Camera.Area(meteringRect, 1000));
            parameters.setMeteringAreas(meteringAreas);
        }
        try {
            camera.setParameters(parameters);
            camera.autoFocus((success, camera1) -> {
                // If `stopLive` cleared the flag before the callback arrives, the result is
                // dropped. Otherwise the indicator finishes, and continuous video focus is
                // restored where the camera supports it.
                if (mFocusing) {
                    mFocusing = false;
                    onFocusFinish(success);
                    // 恢复为连续对焦模式
                    if (CameraUtils.isSupportFocusMode(camera1, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        camera1.cancelAutoFocus();
                        Camera.Parameters params = camera1.getParameters();
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                        camera1.setParameters(params);
                    }
                }
            });
            // Marked busy only after `autoFocus` was accepted. If `setParameters` or `autoFocus`
            // throws, the flag stays false and the next tap may retry.
            mFocusing = true;
            onFocusing(x, y);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a view point into the camera's -1000..1000 area space. Adding 1 to the size avoids
     * dividing by zero and keeps x/width below 1. Example: a 1079x1919 view tapped at (0,0) gives
     * (-1000,-1000), which -90° turns into (-1000,1000); clamping then yields left -1000, right
     * -700, top 850, bottom 1000.
     */
    private Rect calculateTapArea(float x, float y, float coefficient) {
        float focusAreaSize = 300;
        int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();
        int width = previewView.getWidth() + 1;
        int height = previewView.getHeight() + 1;
        float[] center = {x / width * 2000 - 1000, y / height * 2000 - 1000};
        // The areas are in the sensor's axes: the preview's rotation, then a front camera's
        // mirror, is undone, so the region under the finger is the one focused.
        Matrix toSensor = new Matrix();
        // Requires a live `cameraRecord`; callers reach this only after `getCamera` returned
        // non-null.
        toSensor.setRotate(-cameraRecord.getDisplayOrientation());
        if (!cameraRecord.isBackFaceCamera()) {
            toSensor.postScale(-1, 1);
        }
        toSensor.mapPoints(center);
        int centerX = Math.round(center[0]);
        int centerY = Math.round(center[1]);
        int left = clamp(centerX - areaSize / 2, -1000, 1000);
        int right = clamp(left + areaSize, -1000, 1000);
        int top = clamp(centerY - areaSize / 2, -1000, 1000);
        int bottom = clamp(top + areaSize, -1000, 1000);
        return new Rect(left, top, right, bottom);
    }

    /**
     * Synchronized with the feed and stop methods, so the recorder is never replaced while a frame
     * is being written.
     */
    private synchronized void startRecord() {
        if (mMediaRecorder == null) {
            File mediaDir = getMediaDir();
            if (!mediaDir.isDirectory() && !mediaDir.mkdirs()) {
                Log.e(TAG, "创建目录失败");
                return;
            }
            // 生成视频文件路径
            mMediaFile = new File(mediaDir, Util.addDateTime("VID_") + ".mp4");
            if (mMediaFormat == null) {
                Log.e(TAG, "相机不可用");
                return;
            }
            // 启动视频录制
            try {
                // Only a video track is set up from the encoder's format. The time display starts
                // with an immediate post.
                mMediaRecorder = new MediaRecorder(mMediaFile);
                mMediaRecorder.setupVideoTrack(mMediaFormat);
                mMediaRecorder.start();
                // 每秒刷新一次时间显示
                mMediaRecorderHandler.post(mMediaRecorderTask);
                mTakePhotoButton.setImageResource(R.drawable.core__camera_video_stop);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized void feedVideoBufferToMediaRecorder(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // Checks for a null recorder again under the lock, because `stopRecord` may have cleared
        // it after `onStreamData`'s unlocked check.
        if (mMediaRecorder != null) {
            mMediaRecorder.feedVideoBuffer(buffer, info);
        }
    }

    /**
     * `preview` is true from the stop button, which shows the file, and false from `stopLive`,
     * which deletes it.
     */
    private synchronized void stopRecord(boolean preview) {
        if (mMediaRecorder != null) {
            // 停止录像
            mMediaRecorder.stop();
            mMediaRecorder = null;
            // 清除刷新任务
            mMediaRecorderHandler.removeCallbacks(mMediaRecorderTask);
            // Called after the recorder is nulled, so this run clears the time label rather than
            // rescheduling.
            mMediaRecorderTask.run();
            mTakePhotoButton.setImageResource(R.drawable.core__camera_video_start);
            // 将录制好的文件进行显示预览
            if (mMediaFile.exists() && preview) {
                FileUtil.fileScan(this, mMediaFile);
                showResult(mMediaFile);
            } else {
                FileUtil.deleteFile(mMediaFile);
                mMediaFile = null;
            }
        }
    }

    @Override
    public void onStreamStarted(CameraRecord recorder, MediaFormat mediaFormat) {
        // Storing the format makes recording possible from now on.
        mMediaFormat = mediaFormat;
    }

    @Override
    public void onStreamData(CameraRecord recorder, byte[] data, int offset, int size, long pts, int flags) {
        if (mMediaRecorder != null) {
            // `ByteBuffer.wrap` shares the callback's array instead of copying it; the reused
            // `BufferInfo` carries offset, size, timestamp and flags.
            if (mBufferInfo == null) {
                mBufferInfo = new MediaCodec.BufferInfo();
            }
            mBufferInfo.set(offset, size, pts, flags);
            feedVideoBufferToMediaRecorder(ByteBuffer.wrap(data, offset, size), mBufferInfo);
        }
    }

    @Override
    public void onStreamStoped(CameraRecord recorder) {
        // New recordings are refused until the stream starts again.
        mMediaFormat = null;
    }

    private File getMediaDir() {
        // Photos and videos share the "Camera" subdirectory returned by `Config.getFilesDir`.
        return Config.getFilesDir(this, "Camera");
    }

    /**
     * Bounds a value to [min, max]; for example, clamp(1150, -1000, 1000) returns 1000.
     */
    private static int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }
}
