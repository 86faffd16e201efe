/*
 * Shows a camera live preview on a TextureView, started through the connection's media live
 * studio, with a button that saves the current frame as a JPEG and tap-to-focus on the preview.
 * startLive runs from onResume, from onSurfaceTextureAvailable and after the camera permission is
 * granted, but it starts a stream only once the permission is held, a surface exists and no camera
 * live is active, so whichever of these happens last starts it. stopLive is called from onPause
 * and onSurfaceTextureDestroyed. The Camera returned by the studio is shared by the touch handler
 * and the focus routines, and the activity finishes when the live stops or the client disconnects.
 */
package com.rentevio.smartclass.controller;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.grafika.CameraUtils;
import com.rentevio.common.utils.BitmapUtil;
import com.rentevio.common.utils.FileUtil;
import com.rentevio.common.utils.Util;
import com.rentevio.ik.compat.IConnection;
import com.rentevio.ik.compat.IMediaLive;
import com.rentevio.ik.compat.OnCameraLiveStateListener;
import com.rentevio.ik.compat.OnClientStateListener;
import com.rentevio.ik.compat.YK;
import com.rentevio.smartclass.Config;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 实物展台放大功能
 */
public class CameraLiveActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener {

    private static final String TAG = CameraLiveActivity.class.getSimpleName();
    private static final int REQUEST_CODE_PERMISSION = 1;
    private TextureView previewView;
    private SurfaceTexture surfaceTexture;
    private View takePhotoButton;
    /**
     * Set by startLive from the live studio and cleared by stopLive; while it is null, touches on
     * the preview do not trigger focusing.
     */
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.controller__activity_camera_live);
        previewView = (TextureView) findViewById(R.id.textureView);
        previewView.setSurfaceTextureListener(this);
        // 对焦指示
        focusIndicator = (ImageView) findViewById(R.id.focusIndicator);
        // 相机显示（拍照按钮）
        takePhotoButton = findViewById(R.id.camera);
        // Stays hidden until the live studio reports the camera live has started.
        takePhotoButton.setVisibility(View.GONE);
        // Captures whatever the TextureView is showing at its current size, so the photo matches
        // the on-screen preview rather than the full camera resolution.
        takePhotoButton.setOnClickListener(v -> {
            // 获取视频画面
            Bitmap bitmap = previewView.getBitmap(previewView.getWidth(), previewView.getHeight());
            if (bitmap != null) {
                File workingDir = Config.getMediaDir(previewView.getContext(), "Camera");
                // If the media directory cannot be created, the capture is dropped with only a log
                // entry and no message to the user.
                if (!workingDir.isDirectory()) {
                    if (!workingDir.mkdirs()) {
                        Log.e(TAG, "创建目录失败");
                        return;
                    }
                }
                // 文件名
                String name = Util.addDateTime("IMG_");
                // 保存图片
                File file = BitmapUtil.saveBitmap(bitmap, workingDir, name, Bitmap.CompressFormat.JPEG);
                // A null result from saveBitmap means no file was written, so no gallery scan is
                // run and no success message is shown.
                if (file != null) {
                    // 通知相册更新
                    FileUtil.fileScan(v.getContext(), file);
                    Snackbar.make(previewView, R.string.controller__toast_take_photo_success, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        // 点击（聚焦）
        previewView.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                // A tap counts only if the finger lifted within touch slop of where it went down;
                // for example, with a slop of 24 px, a drift of (10, 10) is about 14 px and
                // focuses, while (20, 20) is about 28 px and is ignored.
                case MotionEvent.ACTION_UP:
                    float dX = event.getX() - mTouchX;
                    float dY = event.getY() - mTouchY;
                    if (camera != null && Math.sqrt(dX * dX + dY * dY) < mTouchSlop) {
                        focusOnTouch(camera, event.getX(), event.getY());
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    // Slop is read on every down event and scaled for screen density, so the tap
                    // threshold follows the device settings.
                    mTouchSlop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                    mTouchX = event.getX();
                    mTouchY = event.getY();
                    break;
            }
            // Consuming every event keeps the up event coming to this listener after the down.
            return true;
        });
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surfaceTexture = surface;
        // The surface is stored before startLive because startLive will not start a stream without
        // it.
        startLive();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The stream is stopped before the field is cleared, because the stream renders into this
        // surface.
        stopLive();
        surfaceTexture = null;
        // Returning true tells the TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeated calls do nothing extra while a live is already active, which makes it safe to
        // call here and again when the surface becomes available.
        startLive();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopLive();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permissions are matched by name, not by position; a denied camera permission closes the
        // activity, since there is nothing to show without it.
        if (requestCode == REQUEST_CODE_PERMISSION) {
            for (int i = 0; i < grantResults.length; i++) {
                if (permissions[i].equals(Manifest.permission.CAMERA)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        startLive();
                    } else {
                        Toast.makeText(this, R.string.controller__toast_camera_permission_denied, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }
        }
    }

    private void startLive() {
        // Without the camera permission the request is made and the method returns;
        // onRequestPermissionsResult calls it again if the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSION);
            return;
        }
        // keep this method idempotent
        IConnection connection = YK.getConnection();
        if (connection != null) {
            // 添加客户端：判断是是欧否连接掉线，掉线直接finish
            connection.addOnClientStateListener(clientStateListener);
            // 相机直播
            IMediaLive liveStudio = connection.getMediaLiveStudio();
            // All three checks are needed: a live that is already active would be started twice,
            // and without a surface there is nothing to render into.
            if (liveStudio != null && !liveStudio.isCameraLiveActivated() && surfaceTexture != null) {
                Log.i(TAG, "开始直播");
                // The preview view's current size is passed as the requested live size, and the
                // returned Camera is kept for tap-to-focus.
                camera = liveStudio.startCameraLive(surfaceTexture, previewView.getWidth(), previewView.getHeight());
                liveStudio.setCameraLiveStateListener(new OnCameraLiveStateListener() {
                    @Override
                    public void onCameraLiveStarted() {
                        takePhotoButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onCameraLiveStoped() {
                        // A live stopped from the other side also closes this screen.
                        finish();
                    }
                });
            }
        }
    }

    private void stopLive() {
        IConnection connection = YK.getConnection();
        if (connection != null) {
            connection.removeOnClientStateListener(clientStateListener);
            IMediaLive liveStudio = connection.getMediaLiveStudio();
            // The live is stopped only if it is active, and its state listener is detached first.
            if (liveStudio != null && liveStudio.isCameraLiveActivated()) {
                liveStudio.stopCameraLive();
                liveStudio.setCameraLiveStateListener(null);
                // Clearing the camera disables tap-to-focus until the next start.
                camera = null;
                Log.i(TAG, "结束直播");
            }
        }
    }

    private OnClientStateListener clientStateListener = new OnClientStateListener() {
        @Override
        public void onClientConnected(IConnection connection) {
        }

        @Override
        public void onClientDisconnected(IConnection connection) {
            // Losing the client connection ends the screen, since the live depends on it.
            finish();
        }
    };

    /*==================================================================================================
     * 点击聚焦功能（需要配合 CameraUtils 包含的代码才能正常工作）
     *==================================================================================================*/

    private ImageView focusIndicator;
    private float mTouchSlop;
    private float mTouchX;
    private float mTouchY;
    /**
     * True from the moment an autofocus request starts until its callback runs, so overlapping
     * taps are ignored.
     */
    private boolean mFocusing;

    /**
     * Shows the focused or failed icon, shrinks the indicator back to normal scale over 300 ms and
     * clears the icon once the animation ends.
     */
    private void onFocusFinish(boolean success) {
        // 对焦成功/失败
        focusIndicator.setImageResource(success ? com.rentevio.media.R.drawable.rentevio__ic_focus_focused : com.rentevio.media.R.drawable.rentevio__ic_focus_failed);
        // 缩小动画
        ObjectAnimator animX = ObjectAnimator.ofFloat(focusIndicator, "scaleX", focusIndicator.getScaleX(), 1.0f);
        ObjectAnimator animY = ObjectAnimator.ofFloat(focusIndicator, "scaleY", focusIndicator.getScaleY(), 1.0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animX, animY);
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // 移除对焦指示
                focusIndicator.setImageDrawable(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    private void onFocusing(float x, float y) {
        // Centers the indicator on the tap point by offsetting by half its size.
        focusIndicator.setX(x - focusIndicator.getWidth() / 2);
        focusIndicator.setY(y - focusIndicator.getHeight() / 2);
        focusIndicator.setImageResource(com.rentevio.media.R.drawable.rentevio__ic_focus_focusing);
        // 放大动画
        ObjectAnimator animX = ObjectAnimator.ofFloat(focusIndicator, "scaleX", focusIndicator.getScaleX(), 1.2f);
        ObjectAnimator animY = ObjectAnimator.ofFloat(focusIndicator, "scaleY", focusIndicator.getScaleY(), 1.2f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animX, animY);
        animatorSet.setDuration(300);
        animatorSet.start();
    }

    private void focusOnTouch(final Camera camera, float x, float y) {
        // Taps during a running autofocus are ignored; the flag is cleared in the autofocus
        // callback.
        if (mFocusing) {
            return;
        }
        // The metering area is 1.5 times the focus area, 450 instead of 300 units per side in
        // camera coordinates, so exposure samples a slightly wider region than focus.
        Rect focusRect = calculateTapArea(x, y, 1f);
        Rect meteringRect = calculateTapArea(x, y, 1.5f);

        // Any running focus is cancelled and the mode is switched to one-shot auto, so the
        // autoFocus call below uses the new areas.
        camera.cancelAutoFocus();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

        // Areas are set only when the device supports at least one, since the driver may reject
        // areas it cannot use.
        if (parameters.getMaxNumFocusAreas() > 0) {
            List<Camera.Area> focusAreas = new ArrayList<>();
            // 1000 is the highest weight a Camera.Area accepts; with a single area the weight does
            // not change the result.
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
            // setParameters or autoFocus can throw RuntimeException; the catch below then leaves
            // mFocusing false and shows no indicator.
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // Checking the flag makes a stray or repeated callback a no-op.
                    if (mFocusing) {
                        mFocusing = false;
                        onFocusFinish(success);
                        // 恢复视频模式的对焦
                        if (CameraUtils.isSupportFocusMode(camera, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                            camera.cancelAutoFocus();
                            Camera.Parameters parameters = camera.getParameters();
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                            camera.setParameters(parameters);
                        }
                    }
                }
            });
            // The flag and the indicator are set only after autoFocus was accepted without
            // throwing.
            mFocusing = true;
            onFocusing(x, y);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a view coordinate into the camera's -1000..1000 area space and builds a square around
     * it. For example, on a 1000 px wide view, x=500 gives 500/1001*2000-1000 ≈ -0.999, which
     * truncates to 0, so left=-150 and right=150 with coefficient 1.
     */
    private Rect calculateTapArea(float x, float y, float coefficient) {
        float focusAreaSize = 300;
        int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();
        // Adding 1 keeps a tap on the last pixel just below 1000 after scaling.
        int width = previewView.getWidth() + 1;
        int height = previewView.getHeight() + 1;
        int centerX = (int) (x / width * 2000 - 1000);
        int centerY = (int) (y / height * 2000 - 1000);
        // Right and bottom are derived from the clamped left and top, so a tap at the left or top
        // edge still gets a full-size square. At the right or bottom edge only the far side is
        // clamped: x=1000 on a 1000 px view gives center 998, left 848 and right 1000, a square
        // only 152 wide.
        int left = clamp(centerX - areaSize / 2, -1000, 1000);
        int right = clamp(left + areaSize, -1000, 1000);
        int top = clamp(centerY - areaSize / 2, -1000, 1000);
        int bottom = clamp(top + areaSize, -1000, 1000);
        return new Rect(left, top, right, bottom);
    }

    private static int clamp(int value, int min, int max) {
        if (value > max) {
            return max;
        }
        if (value < min) {
            return min;
        }
        return value;
    }
}
