/*
 * Runs a live camera stream: it opens a camera and draws each preview frame with OpenGL ES twice,
 * once to the on-screen SurfaceView and once into a CameraEncoder's input surface, then sends the
 * encoded output out as messages and, while recording, to an MP4 file. A session-ready callback
 * calls startLive, which opens the camera, builds the renderer and shows the recorder controls;
 * stopLive, called on pause or session stop, tears these down in reverse. Each onFrameAvailable
 * calls drawFrame, which also handles a pending photo request. The encoder's format callback sends
 * an open message carrying the codec config bytes, and the frame callback prepends those bytes to
 * key frames. Taps on the screen become focus and metering areas.
 */
package com.android.grafika;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.grafika.a.EglCore;
import com.android.grafika.a.Texture2dProgram;
import com.android.grafika.a.TextureDrawer;
import com.android.grafika.a.WindowSurface;
import com.avast.android.dialogs.b.a;
import com.avast.android.dialogs.c.c;
import com.avast.android.dialogs.c.d;
import com.rentevio.common.c.CommonUtils;
import com.rentevio.common.c.FileUtils;
import com.rentevio.common.c.ImageUtils;
import com.rentevio.ik.AppConfig;
import com.rentevio.ik.BaseActivity;
import com.rentevio.ik.CloseListener;
import com.rentevio.ik.Controller;
import com.rentevio.ik.MediaControllerFragment;
import com.rentevio.ik.R;
import com.rentevio.ik.ServerListener;
import com.rentevio.ik.msg.MsgLiveClose;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The overridden c(int) restarts the live pipeline and d(int) closes the activity; showCameraError
 * offers these two choices.
 */
public class CameraLiveActivity extends BaseActivity implements SurfaceTexture.OnFrameAvailableListener,
        SurfaceHolder.Callback, CameraEncoder.Callback, c, d,ServerListener {
    private static final String TAG = "CameraLiveActivity";

    private SharedPreferences preferences;
    private SurfaceView surfaceView;
    private ImageView focusIndicator;
    private View placeholderView;

    /**
     * Minus one while no camera is open; releaseCamera resets it to this value.
     */
    private int cameraId = -1;
    /**
     * Frame rate in thousandths of a frame per second, as returned by CameraUtils.applyFrameRate;
     * divided by 1000 wherever whole fps is needed.
     */
    private int frameRate;
    private Camera camera;
    /**
     * Reused on every frame, refilled from the SurfaceTexture's transform before each draw.
     */
    private final float[] texMatrix = new float[16];
    private EglCore eglCore;
    private WindowSurface displayWindow;
    private WindowSurface encoderWindow;
    private SurfaceTexture cameraTexture;
    private TextureDrawer textureDrawer;
    private int textureId;
    private CameraEncoder cameraEncoder;
    /**
     * Holds a Surface.ROTATION_* constant, not degrees, so onConfigurationChanged can detect a
     * real rotation change.
     */
    private int lastDisplayRotation;
    private View recorderView;
    private View recordButton;
    /**
     * True from the start of an autofocus until its callback runs; while set, new taps are
     * ignored.
     */
    private boolean focusPending;
    private TextView timeView;

    /**
     * Maps a point in view pixels to the camera's area space of -1000..1000 and builds a square of
     * 300 units times factor around it. Example: a view 1079 wide gives a divisor of 1080; centerX
     * 540 maps to 0, so with factor 1 left is -150 and right 150. Near an edge the square is cut
     * off rather than moved: centerX 1070 maps to 981, left 831, right clamped from 1131 to 1000.
     */
    private Rect toFocusRect(float centerX, float centerY, float factor) {
        int scaledFocusAreaSize = Float.valueOf(300f * factor).intValue();
        // Adding one keeps the divisor above zero before the view is laid out.
        int viewWidth = surfaceView.getWidth() + 1;
        int viewHeight = surfaceView.getHeight() + 1;

        int halfAreaSize = scaledFocusAreaSize / 2;

        int x = (int) (centerX / viewWidth * 2000 - 1000);
        int y = (int) (centerY / viewHeight * 2000 - 1000);

        int left = clamp(x - halfAreaSize, -1000, 1000);
        int right = clamp(left + scaledFocusAreaSize, -1000, 1000);
        int top = clamp(y - halfAreaSize, -1000, 1000);
        int bottom = clamp(top + scaledFocusAreaSize, -1000, 1000);
        return new Rect(left, top, right, bottom);
    }

    /**
     * Centres the indicator on the touch point, shows the focusing icon and grows it from its
     * current scale to 1.2 over 300 ms.
     */
    private void showFocusIndicator(float x, float y) {
        focusIndicator.setX(x - focusIndicator.getWidth() / 2);
        focusIndicator.setY(y - focusIndicator.getHeight() / 2);
        focusIndicator.setImageResource(R.drawable.rentevio__ic_focus_focusing);

        ObjectAnimator animator = ObjectAnimator.ofFloat(focusIndicator, "xxx",
                focusIndicator.getScaleX(), 1.2f).setDuration(300);
        // The listener sets both scales from the animated value, so the icon grows evenly in X and
        // Y.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                focusIndicator.setScaleX(value);
                focusIndicator.setScaleY(value);
            }
        });
        animator.start();
    }

    /**
     * Opens the first back-facing camera when CameraUtils.preferBackCamera() says so, otherwise
     * the first front-facing one if any exists; if neither opens, it throws, and startLive catches
     * this and shows the error dialog.
     */
    private void openCamera(int desiredWidth, int desiredHeight, int desiredFps) {
        Camera.CameraInfo info = new Camera.CameraInfo();

        if (CameraUtils.preferBackCamera()) {
            int numCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numCameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    camera = Camera.open(i);
                    cameraId = i;
                    break;
                }
            }
        } else {
            if (CameraUtils.hasFrontCamera()) {
                int numCameras = Camera.getNumberOfCameras();
                for (int i = 0; i < numCameras; i++) {
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        camera = Camera.open(i);
                        cameraId = i;
                        break;
                    }
                }
            }
        }

        if (camera == null) {
            throw new RuntimeException("No available camera");
        }

        Camera.Parameters parms = camera.getParameters();
        CameraUtils.applyPreviewSize(parms, desiredWidth, desiredHeight);
        // Camera fps ranges are scaled by 1000, so 15 fps is requested as 15000.
        frameRate = CameraUtils.applyFrameRate(parms, desiredFps * 1000);
        parms.setRecordingHint(true);
        camera.setParameters(parms);

        Camera.Size size = parms.getPreviewSize();
        String previewFacts = size.width + "x" + size.height + " @" + (frameRate / 1000f) + "fps";
        Log.i(TAG, "Camera config: " + previewFacts);

        // Registering here lets surfaceCreated build the renderer once the surface exists;
        // releaseCamera removes the callback again.
        surfaceView.getHolder().addCallback(this);
    }

    /**
     * Swaps in the focused or failed icon, shrinks it back to scale 1 over 300 ms and clears the
     * image when the animation ends.
     */
    private void showFocusResult(boolean success) {
        focusIndicator.setImageResource(success
                ? R.drawable.rentevio__ic_focus_focused
                : R.drawable.rentevio__ic_focus_failed);

        ObjectAnimator animator = ObjectAnimator.ofFloat(focusIndicator, "xxx",
                focusIndicator.getScaleX(), 1).setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                focusIndicator.setScaleX(value);
                focusIndicator.setScaleY(value);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                focusIndicator.setImageDrawable(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    /**
     * Starts a tap-to-focus cycle: the focus area is 300 units square and the metering area 450
     * (factor 1.5), both at the full weight of 1000. Any running autofocus is cancelled first.
     * Areas are set only when the camera reports support for at least one. If setParameters or
     * autoFocus throws, focusPending stays false and no indicator is shown, so the next tap can
     * try again.
     */
    private void focusAt(float centerX, float centerY) {
        if (camera == null || focusPending) {
            return;
        }
        final Rect focusRect = toFocusRect(centerX, centerY, 1f);
        final Rect meteringRect = toFocusRect(centerX, centerY, 1.5f);
        camera.cancelAutoFocus();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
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
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // Only the callback of a cycle that is still pending updates the indicator.
                    if (focusPending) {
                        focusPending = false;
                        showFocusResult(success);
                    }
                }
            });
            // Set after autoFocus returns; the callback comes back through the main looper, so the
            // flag is already true when it runs.
            focusPending = true;
            showFocusIndicator(centerX, centerY);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes an encoded sample to the MP4 writer only while a recording is running; the live
     * stream gets the sample either way.
     */
    private void writeMovieFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (movieEncoder != null) {
            movieEncoder.writeFrame(buffer, info);
        }
    }

    /**
     * Dismisses any dialog already tagged error_dialog so only one is shown; its retry button
     * leads to c(int) and the other to d(int).
     */
    private void showCameraError(int errorCode) {
        dismissDialogs("error_dialog");
        ((a.a) a.a(this, f()).b(R.string.rentevio__error_alert)
                .c(R.string.rentevio__open_camera_error)
                .d(R.string.rentevio__action_retry)
                .a("error_dialog")).c();
    }

    @Override
    public void c(int requestCode) {
        // stopLive does nothing when no camera is open, so a retry after a failed open goes
        // straight to a fresh startLive.
        stopLive();
        startLive();
    }

    @Override
    public void d(int requestCode) {
        finish();
    }

    /**
     * Works out the display orientation in degrees for the camera. Example: a back camera mounted
     * at 90 on a display at ROTATION_0 gives (90 - 0 + 360) % 360 = 90. A front camera at 270 on
     * ROTATION_90 gives (270 + 90) % 360 = 0, and the mirror step (360 - 0) % 360 keeps it at 0.
     */
    private int getPreviewRotation(int cameraId) {
        int rotation = 0;
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            switch (display.getRotation()) {
                case Surface.ROTATION_90:
                    rotation = 90;
                    break;
                case Surface.ROTATION_180:
                    rotation = 180;
                    break;
                case Surface.ROTATION_270:
                    rotation = 270;
                    break;
            }
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + rotation) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - rotation + 360) % 360;
        }
        return result;
    }

    private View cameraView;

    private View microphoneButton;

    /**
     * Stored in the activity's own preferences; defaults to off.
     */
    private boolean isMicrophoneOn() {
        return preferences.getBoolean("microphone_state_v2", false);
    }

    private void toggleMicrophone() {
        // commit writes synchronously, so the following isMicrophoneOn() reads the new value.
        preferences.edit().putBoolean("microphone_state_v2", !isMicrophoneOn()).commit();
        if (isMicrophoneOn()) {
            microphoneButton.setActivated(true);
            Controller controller = AppConfig.getController();
            if (controller != null) {
                controller.enableMicrophone();
            }
        } else {
            microphoneButton.setActivated(false);
            Controller controller = AppConfig.getController();
            if (controller != null) {
                controller.disableMicrophone();
            }
        }
    }

    /**
     * Does nothing while a camera is already open. setupRenderer may return early if the surface
     * is not valid yet; surfaceCreated then builds the renderer. After that the controller is
     * resumed and the microphone is turned back on if the saved setting is on.
     */
    private void startLive() {
        if (camera != null) {
            return;
        }

        if (CameraUtils.hasCamera()) {
            try {
                openCamera(1280, 720, 15);
            } catch (RuntimeException e) {
                e.printStackTrace();
                releaseCamera();
                showCameraError(-107);
                return;
            }
            setupRenderer();
            setupRecorderView();
            Controller controller = AppConfig.getController();
            if (controller != null) {
                controller.setSuspended(false);
                if (isMicrophoneOn()) {
                    controller.enableMicrophone();
                }
            }
        }
    }

    /**
     * Runs only while a camera is open. The camera is released before the renderer, so the preview
     * stops before the SurfaceTexture it feeds is released.
     */
    private void stopLive() {
        if (camera != null) {
            releaseCamera();
            releaseRenderer();
            hideRecorderView();
            Controller controller = AppConfig.getController();
            if (controller != null) {
                controller.setSuspended(true);
                if (isMicrophoneOn()) {
                    controller.disableMicrophone();
                }
            }
        }
    }

    private void releaseCamera() {
        // Removed even when no camera is open, so later surface events no longer rebuild the
        // renderer.
        surfaceView.getHolder().removeCallback(this);

        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            cameraId = -1;
        }
    }

    /**
     * Builds the GL pipeline in order: EGL context, then the display window made current so the
     * external texture is created in that context, then a SurfaceTexture on that texture, then the
     * encoder and a window over its input surface that shares the same context. If the encoder
     * fails, encoderWindow stays null and drawFrame skips every frame.
     */
    private void setupRenderer() {
        Surface surface = surfaceView.getHolder().getSurface();
        if (surface == null || !surface.isValid()) {
            return;
        }

        eglCore = new EglCore(null, 1);
        displayWindow = new WindowSurface(eglCore, surface, false);
        displayWindow.makeCurrent();

        textureDrawer = new TextureDrawer(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        textureId = textureDrawer.createTexture();

        cameraTexture = new SurfaceTexture(textureId);
        cameraTexture.setOnFrameAvailableListener(this);

        try {
            // Encoder output is 1280x720 at 2048000 bit/s; a frameRate of 15000 becomes 15 fps.
            cameraEncoder = new CameraEncoder(1280, 720, 2048000, frameRate / 1000, this);
        } catch (Exception e) {
            e.printStackTrace();
            showCameraError(-108);
            return;
        }
        encoderWindow = new WindowSurface(eglCore, cameraEncoder.getInputSurface(), true);

        cameraView.setVisibility(View.VISIBLE);

        try {
            camera.setPreviewTexture(cameraTexture);
            // onConfigurationChanged repeats this whenever the display rotates.
            camera.setDisplayOrientation(getPreviewRotation(cameraId));
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nulls each field after releasing it, so a second call and later drawFrame calls find nothing
     * left to use.
     */
    private void releaseRenderer() {
        cameraView.setVisibility(View.GONE);

        if (cameraEncoder != null) {
            cameraEncoder.release();
            cameraEncoder = null;
        }
        if (cameraTexture != null) {
            cameraTexture.release();
            cameraTexture = null;
        }
        if (displayWindow != null) {
            displayWindow.release();
            displayWindow = null;
        }
        if (encoderWindow != null) {
            encoderWindow.release();
            encoderWindow = null;
        }
        if (textureDrawer != null) {
            textureDrawer.release(false);
            textureDrawer = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }

    /**
     * Draws the latest camera frame into both windows. updateTexImage needs a current context, so
     * the display window is made current first. The display pass uses the view size; the encoder
     * pass fits the image into the fixed 1280x720 frame.
     */
    private void drawFrame() {
        if (eglCore == null || encoderWindow == null) {
            Log.d(TAG, "Skipping drawFrame after shutdown");
            return;
        }

        displayWindow.makeCurrent();
        // Latches the newest frame into the texture; its transform matrix is then used for both
        // passes.
        cameraTexture.updateTexImage();
        cameraTexture.getTransformMatrix(texMatrix);

        int viewWidth = surfaceView.getWidth();
        int viewHeight = surfaceView.getHeight();
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        textureDrawer.draw(textureId, texMatrix);

        // The photo is read back from the display buffer just drawn, before the swap, so it
        // matches what is on screen.
        if (takePhotoPending) {
            takePhotoPending = false;
            takePhoto();
        }
        displayWindow.swapBuffers();

        encoderWindow.makeCurrent();

        // A landscape view fills the whole frame. A portrait view keeps its aspect ratio and is
        // centred: a 1080x1920 view gives w = 1080 * 720 / 1920 = 405 and an x offset of (1280 -
        // 405) / 2 = 437.
        if (viewWidth > viewHeight) {
            // 宽屏
            GLES20.glViewport(0, 0, 1280, 720);
        } else {
            // 竖屏
            int w = viewWidth * 720 / viewHeight;
            if (w > 1280) {
                w = 1280;
            }
            GLES20.glViewport((1280 - w) / 2, 0, w, 720);
        }

        // glClear is not limited by the viewport, so the side areas outside the image are also
        // cleared to the clear color.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        textureDrawer.draw(textureId, texMatrix);
        cameraEncoder.drainEncoder();
        // Uses the camera frame's timestamp in nanoseconds as the encoded frame's presentation
        // time, so output timing follows capture timing.
        encoderWindow.setPresentationTime(cameraTexture.getTimestamp());
        encoderWindow.swapBuffers();
    }

    /**
     * Set by a click on cameraView; consumed and reset by the next drawFrame.
     */
    private boolean takePhotoPending;

    /**
     * Reads the current display frame into a cache file named frame, decodes it, flips it
     * vertically with a (1, -1) scale and saves it as a JPEG under the Camera folder of the app
     * storage directory. A toast appears only when saveBitmap returns a file; an IOException is
     * only logged.
     */
    private void takePhoto() {
        File cacheFile = new File(AppConfig.getAppContext().getCacheDir(), "frame");
        try {
            displayWindow.saveFrame(cacheFile);
            Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            if (bitmap != null) {
                Matrix matrix = new Matrix();
                matrix.postScale(1, -1);
                Bitmap flipped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmap.recycle();
                if (flipped != null) {
                    File dir = new File(AppConfig.getStorageDir(), "Camera");
                    String baseName = CommonUtils.createFileName("Photo_");
                    File file = ImageUtils.saveBitmap(flipped, dir, baseName, Bitmap.CompressFormat.JPEG);
                    if (file != null) {
                        Toast.makeText(surfaceView.getContext(), R.string.rentevio__take_photo_completed,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Handler handler;

    /**
     * The Handler is created on the calling thread and drives the once-a-second timer of the
     * recorder view.
     */
    private void setupRecorderView() {
        handler = new Handler();

        recorderView = findViewById(R.id.recorder);
        recordButton = recorderView.findViewById(R.id.record);
        timeView = (TextView) recorderView.findViewById(R.id.time);

        recorderView.setVisibility(View.VISIBLE);
        recordButton.setOnClickListener(recordClickListener);
    }

    private void hideRecorderView() {
        recorderView.setVisibility(View.GONE);
        recordButton.setOnClickListener(null);

        // Closing the controls also ends any recording in progress, so a recording cannot outlive
        // the live session.
        stopRecording();
    }

    private File recordFile;
    private MovieEncoder movieEncoder;

    /**
     * Needs the encoder output format from onOutputFormatChanged and returns silently without it.
     * File names come from a counter kept in the app preferences and saved before use: a stored 4
     * gives 5.mp4, and an old file with that name is deleted. The counter advances even if the
     * writer later fails to start.
     */
    private void startRecording() {
        MediaFormat format = outputFormat;
        if (format == null) {
            return;
        }
        File dir = new File(AppConfig.getStorageDir(), "CameraRecords");
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return;
            }
        }
        int index = AppConfig.getSharedPreferences().getInt("camera_records_last_index", 0) + 1;
        AppConfig.getSharedPreferences()
                .edit().putInt("camera_records_last_index", index).commit();
        recordFile = new File(dir, index + ".mp4");
        if (recordFile.exists()) {
            if (recordFile.delete()) {
                Log.w("删除文件", recordFile.getAbsolutePath());
            }
        }
        if (movieEncoder == null) {
            try {
                movieEncoder = new MovieEncoder(recordFile);
                movieEncoder.configure(format);
                movieEncoder.start();
                handler.post(timeUpdater);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * After the writer stops and is set to null, running timeUpdater once takes its else branch,
     * resetting the button and clearing the time. The file is handed to the media scanner only if
     * it exists.
     */
    private void stopRecording() {
        if (movieEncoder != null) {
            movieEncoder.stop();
            movieEncoder = null;
            handler.removeCallbacks(timeUpdater);
            timeUpdater.run();

            if (recordFile.exists()) {
                FileUtils.scanFile(this, recordFile);
                Toast.makeText(surfaceView.getContext(), R.string.rentevio__cut_video_completed,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private View.OnClickListener recordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (movieEncoder != null) {
                stopRecording();
            } else {
                startRecording();
            }
        }
    };

    /**
     * While recording, shows elapsed time and reposts itself every 1000 ms; once the writer is
     * gone it clears the display and stops rescheduling.
     */
    private Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            if (movieEncoder != null) {
                recordButton.setActivated(true);
                timeView.setText(MediaControllerFragment.formatTime(movieEncoder.getElapsedTime()));
                handler.postDelayed(this, 1000);
            } else {
                recordButton.setActivated(false);
                timeView.setText("");
            }
        }
    };

    /**
     * Only builds the views here; the camera is opened later by onSessionReady. The starting
     * display rotation is recorded for onConfigurationChanged, and the microphone button is hidden
     * but still set from the saved state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.rentevio__activity_live);

        preferences = getPreferences(MODE_PRIVATE);

        surfaceView = (SurfaceView) findViewById(R.id.surface);
        focusIndicator = (ImageView) findViewById(R.id.focusIndicator);
        placeholderView = findViewById(R.id.defaultView);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            lastDisplayRotation = display.getRotation();
        }

        microphoneButton = findViewById(R.id.microphone);
        microphoneButton.setVisibility(View.GONE);
        microphoneButton.setActivated(isMicrophoneOn());
        microphoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMicrophone();
            }
        });

        cameraView = findViewById(R.id.camera);
        cameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhotoPending = true;
            }
        });
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Draws each new camera frame as soon as the SurfaceTexture reports it.
        drawFrame();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listeners are cleared before stopLive, so session events cannot restart the camera while
        // paused; onPostResume attaches them again.
        Controller controller = AppConfig.getController();
        if (controller != null) {
            controller.setListener(null);
            controller.setCloseListener(null);
        }
        stopLive();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Controller controller = AppConfig.getController();
        if (controller != null) {
            controller.setListener(this);
            controller.setCloseListener(new CloseListener() {
                @Override
                public void onClose() {
                    finish();
                }
            });
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Second path into setupRenderer, for when startLive ran before the surface was valid.
        Log.d(TAG, "surfaceCreated holder=" + holder);

        setupRenderer();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged fmt=" + format + " size=" + width + "x" + height +
                " holder=" + holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed holder=" + holder);
    }

    /**
     * csd-0 followed by csd-1 from the latest output format; prepended to every key frame and
     * cleared when the stream closes.
     */
    private byte[] codecConfig;

    /**
     * Key frames carry the codec config in front so a receiver can start decoding from any of
     * them. Example: 30 config bytes and a 5000-byte key frame give a 5030-byte array, with the
     * frame copied in from offset 30. Other frames are copied as they are.
     */
    @Override
    public void onEncodedFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        writeMovieFrame(buffer, info);
        boolean isKeyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME;
        byte[] bytes;
        int start;
        if (isKeyFrame && codecConfig != null) {
            bytes = new byte[buffer.remaining() + codecConfig.length];
            System.arraycopy(codecConfig, 0, bytes, 0, codecConfig.length);
            start = codecConfig.length;
        } else {
            bytes = new byte[buffer.remaining()];
            start = 0;
        }
        buffer.get(bytes, start, buffer.remaining());
        sendMessage(new MsgLiveData(bytes, isKeyFrame));
    }

    /**
     * Treats a press and release closer together than the system touch slop as a tap and focuses
     * there. Example: with a slop of 24 px, moving by (10, 10) is 14.1 px, so focus runs; a drag
     * is ignored.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
                break;
            case MotionEvent.ACTION_UP: {
                float diffX = event.getX() - touchDownX;
                float diffY = event.getY() - touchDownY;
                if (Math.sqrt(diffX * diffX + diffY * diffY) < touchSlop) {
                    focusAt(event.getX(), event.getY());
                }
                break;
            }
        }
        return super.onTouchEvent(event);
    }

    private float touchSlop;
    private float touchDownX, touchDownY;

    /**
     * Stores the format for startRecording, then joins csd-0 and csd-1 into one array, copying
     * from each backing array starting at its position. The open message reports the format's
     * size, the same 2048000 bit rate the encoder was built with and whole fps, for example 15000
     * giving 15.
     */
    @Override
    public void onOutputFormatChanged(MediaFormat format) {
        this.outputFormat = format;

        ByteBuffer csd0 = null, csd1 = null;
        int config = 0;
        if (format.containsKey("csd-0")) {
            csd0 = format.getByteBuffer("csd-0");
            config += csd0.remaining();
        }
        if (format.containsKey("csd-1")) {
            csd1 = format.getByteBuffer("csd-1");
            config += csd1.remaining();
        }
        byte[] configData = null;
        if (config > 0) {
            int current = 0;
            configData = new byte[config];
            if (csd0 != null) {
                int remaining = csd0.remaining();
                System.arraycopy(csd0.array(), csd0.position(), configData, current, remaining);
                current += remaining;
            }
            if (csd1 != null) {
                int remaining = csd1.remaining();
                System.arraycopy(csd1.array(), csd1.position(), configData, current, remaining);
            }
        }

        MsgLiveOpen msg = new MsgLiveOpen();
        msg.width = format.getInteger(MediaFormat.KEY_WIDTH);
        msg.height = format.getInteger(MediaFormat.KEY_HEIGHT);
        msg.bitrate = 2048000;
        msg.frameRate = frameRate / 1000;
        msg.pixelFormat = 1;
        codecConfig = configData;
        msg.setData(configData);
        sendMessage(msg);
    }

    /**
     * Hides the placeholder and starts the camera; startLive does nothing if a camera is already
     * open.
     */
    @Override
    public void onSessionReady(Controller controller) {
        placeholderView.setVisibility(View.INVISIBLE);
        startLive();
    }

    @Override
    public void onSessionStopped(Controller controller) {
        placeholderView.setVisibility(View.VISIBLE);
        stopLive();
    }

    private MediaFormat outputFormat;

    /**
     * Clearing the format stops new recordings from starting until the encoder reports a format
     * again, and key frames go out without config until then.
     */
    @Override
    public void onStreamClosed() {
        sendMessage(new MsgLiveClose());
        codecConfig = null;
        outputFormat = null;
    }

    /**
     * Acts only when the display rotation really changes and the renderer is fully built; the
     * preview is stopped, reoriented and restarted because the display orientation is set here
     * while the preview is running.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int rotation = 0;
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            rotation = display.getRotation();
        }
        if (lastDisplayRotation != rotation) {
            lastDisplayRotation = rotation;
            if (eglCore != null && encoderWindow != null) {
                camera.stopPreview();
                camera.setDisplayOrientation(getPreviewRotation(cameraId));
                camera.startPreview();
            }
        }
    }
}
