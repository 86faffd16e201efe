/*
 * Opens one camera, preferring a back-facing one over a front-facing one, and feeds its preview
 * frames through a SurfaceTexture into a single OpenGL ES context. That context draws each frame
 * twice: once to the caller's preview Surface and once to the SurfaceEncoder's input Surface.
 * start() opens the camera and then calls initCore, which builds the EGL objects and the encoder
 * and starts the preview; stop() undoes both. The encoder callbacks pass the output format and
 * encoded packets to the OnStreamListener, and they keep the csd-0/csd-1 bytes so copyWithHeader
 * can put them in front of key frames. Snapshots come either from the camera's own still capture
 * or from reading back the next drawn preview frame.
 */
package com.android.grafika;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;
import com.android.grafika.gles.WindowSurface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 功能描述：摄像头预览与视频编码
 */
public class CameraRecord implements SurfaceTexture.OnFrameAvailableListener, SurfaceEncoder.OnCodecListener {

    private static final String TAG = CameraRecord.class.getSimpleName();

    /**
     * 相机分辨率质量：
     * 1.标清：640*480或480*640
     * 2.高清：1280*720
     * 3.全高清：1920*1080
     */
    public enum Quality {
        /**
         * The constructor gives any other value, including null, the SD settings of 640x480 at 30
         * fps.
         */
        SD, // 默认
        HD,
        FHD,
        /**
         * Uses the same 1280x720 size as HD at half its bit rate, which is 1,536,000 bits/s.
         */
        HD_LOW_BITRATE
    }

    /**
     * 截图画面的回调接口
     */
    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    /**
     * 视频流的回调接口
     */
    public interface OnStreamListener {
        void onStreamStarted(CameraRecord cameraRecord, MediaFormat format);

        void onStreamData(CameraRecord cameraRecord, byte[] bytes, int offset, int length, long pts, int frameType);

        void onStreamStoped(CameraRecord cameraRecord);
    }

    /**
     * handleError uses these codes only to choose the log message; both codes show a toast.
     */
    private static final int ERROR_OPEN_CAMERA = -107;
    private static final int ERROR_CONFIGURE_CODEC = -108;

    private PictureCallback mPictureCallback;

    /**
     * -1 means no camera is open; openCamera sets it and releaseCamera resets it.
     */
    private int mCameraId = -1;
    private Camera mCamera;
    /**
     * The preview rate in thousandths of a frame per second, as chooseFixedPreviewFps returns it;
     * dividing by 1000 gives the encoder's whole frame rate, e.g. 15000 gives 15 and 29970 gives
     * 29.
     */
    private int mCameraPreviewThousandFps;
    private final Context mContext;

    private EglCore mEglCore;
    private WindowSurface mDisplaySurface;
    private WindowSurface mEncoderSurface;
    private SurfaceTexture mCameraTexture;  // receives the output from the camera preview
    private FullFrameRect mFullFrameBlit;
    /**
     * Refreshed from the SurfaceTexture on every frame and reused for both the preview draw and
     * the encoder draw.
     */
    private final float[] mTmpMatrix = new float[16];
    private int mTextureId;

    private final Surface mPreviewSurface;
    private final int mPreviewWidth;
    private final int mPreviewHeight;
    private final int mVideoWidth;
    private final int mVideoHeight;
    private final int mDesiredPreviewFps;
    private final int mBitRate;

    private OnStreamListener mStreamListener;
    private SurfaceEncoder mEncoder;
    /**
     * csd-0 followed by csd-1 from the latest encoder format; it is null before onCodecConfig and
     * after onCodecClose.
     */
    private byte[] mSPSPPSChunks;
    /**
     * Scratch array that grows only when a packet is larger than it; the listener gets the same
     * array each time, and the next packet overwrites it.
     */
    private byte[] mTempBuffer;

    /**
     * width and height are the preview Surface's size in pixels and become the preview viewport;
     * no camera or GL work happens until start().
     */
    public CameraRecord(Context context,
                        Surface surface, int width, int height,
                        Quality quality,
                        OnStreamListener listener) {
        // Keeping the application context stops this object from holding the caller's context
        // alive for its whole lifetime.
        this.mContext = context.getApplicationContext();
        this.mPreviewSurface = surface;
        this.mPreviewWidth = width;
        this.mPreviewHeight = height;
        this.mStreamListener = listener;

        // 竖屏时交换视频的宽高
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The orientation is read once, at construction, so a later rotation does not change the
        // video size.
        boolean isPortrait = (dm.widthPixels < dm.heightPixels);

        if (quality == Quality.FHD) {
            mVideoWidth = isPortrait ? 1080 : 1920;
            mVideoHeight = isPortrait ? 1920 : 1080;
            mDesiredPreviewFps = 15;
            // One "Mbit" here is 1024*1000 bits, so FHD asks for 5,120,000 bits/s; the log line
            // divides by the same factor and prints 5.00.
            mBitRate = 5 * 1024 * 1000;
        } else if (quality == Quality.HD) {
            mVideoWidth = isPortrait ? 720 : 1280;
            mVideoHeight = isPortrait ? 1280 : 720;
            mDesiredPreviewFps = 15;
            mBitRate = 3 * 1024 * 1000;
        } else if (quality == Quality.HD_LOW_BITRATE) {
            mVideoWidth = isPortrait ? 720 : 1280;
            mVideoHeight = isPortrait ? 1280 : 720;
            mDesiredPreviewFps = 15;
            mBitRate = 3 * 1024 * 1000 / 2;
        } else {
            mVideoWidth = isPortrait ? 480 : 640;
            mVideoHeight = isPortrait ? 640 : 480;
            mDesiredPreviewFps = 30;
            mBitRate = 1024 * 1000;
        }
        // For example, SD in portrait logs "480x640，30fps，1.00Mbit/s".
        Log.i(TAG, mVideoWidth + "x" + mVideoHeight + "，" + mDesiredPreviewFps + "fps，" + String.format("%.2f", mBitRate / (1024 * 1000f)) + "Mbit/s");
    }

    /**
     * Only the two known codes show a toast and a null message shows as the text "null"; any other
     * code does nothing.
     */
    private void handleError(int code, String message) {
        if (code == ERROR_OPEN_CAMERA) {
            Log.e(TAG, "无法连接到相机");
            Toast.makeText(mContext, String.valueOf(message), Toast.LENGTH_LONG).show();
        } else if (code == ERROR_CONFIGURE_CODEC) {
            Log.e(TAG, "视频编码器出错");
            Toast.makeText(mContext, String.valueOf(message), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing if a camera is already open or the device has none; if opening fails, an error
     * toast is shown and initCore is skipped.
     */
    public void start() {
        if (mCamera == null && CameraUtils.hasCamera()) {
            try {
                openCamera(mVideoWidth, mVideoHeight, mDesiredPreviewFps);
            } catch (RuntimeException e) {
                e.printStackTrace();
                handleError(ERROR_OPEN_CAMERA, e.getMessage());
                return;
            }
            initCore();
        }
    }

    /**
     * The camera is released first, which stops the preview, so no new frames are queued before
     * the GL objects go away.
     */
    public void stop() {
        if (mCamera != null) {
            releaseCamera();
            uninitCore();
        }
    }

    public Camera getCamera() {
        return mCamera;
    }

    /**
     * The rotation the preview is shown with, as set on the open camera.
     */
    public int getDisplayOrientation() {
        // Computed again from the current display rotation on each call rather than read back from
        // the camera.
        return getCameraDisplayOrientation(mContext, mCameraId);
    }

    /**
     * Compares mCameraId only with the first back-facing camera; it returns false when there is no
     * back camera or no open camera.
     */
    public boolean isBackFaceCamera() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i == mCameraId;
            }
        }
        return false;
    }

    /**
     * The size and frame rate are requests that CameraUtils maps to supported values; exceptions
     * from Camera.open pass straight to the caller, as does the exception thrown when no camera
     * was opened.
     */
    private void openCamera(int desiredWidth, int desiredHeight, int desiredFps) throws RuntimeException {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        // 先后置后前置...
        if (CameraUtils.hasBackCamera()) {
            int cameraCount = Camera.getNumberOfCameras();
            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    mCamera = Camera.open(i);
                    mCameraId = i;
                    break;
                }
            }
        } else if (CameraUtils.hasFrontCamera()) {
            int cameraCount = Camera.getNumberOfCameras();
            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mCamera = Camera.open(i);
                    mCameraId = i;
                    break;
                }
            }
        }
        if (mCamera == null) {
            throw new RuntimeException("No available camera");
        }

        Camera.Parameters parameters = mCamera.getParameters();
        // The size chosen here is only read back after setParameters, so the log shows the value
        // that was applied.
        CameraUtils.choosePreviewSize(parameters, desiredWidth, desiredHeight);

        // 设置固定的预览帧率
        mCameraPreviewThousandFps = CameraUtils.chooseFixedPreviewFps(parameters, desiredFps * 1000);

        // 设置连续聚焦模式
        parameters.setRecordingHint(true);
        // Continuous-video focus is preferred and auto focus is the fallback; if neither is
        // supported, the focus mode is left as it is.
        if (CameraUtils.isSupportFocusMode(parameters, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (CameraUtils.isSupportFocusMode(parameters, Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        mCamera.setParameters(parameters);
        Camera.Size cameraSize = parameters.getPreviewSize();
        String previewFacts = cameraSize.width + "x" + cameraSize.height
                + " @" + (mCameraPreviewThousandFps / 1000.0f) + "fps";
        Log.i(TAG, "Camera config: " + previewFacts);
    }

    /**
     * stopPreview comes before release; resetting mCameraId makes isBackFaceCamera return false
     * afterwards.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            mCameraId = -1;
        }
    }

    /**
     * The order matters: the display surface must be current before the texture is created,
     * because the texture id belongs to that context. The encoder surface shares the same EglCore
     * so one texture can draw into both surfaces, and the preview starts last so frames only
     * arrive after every GL object exists.
     */
    private void initCore() {
        // With an invalid Surface no GL objects are made; the camera stays open without a preview
        // until stop() releases it.
        if (mPreviewSurface == null || !mPreviewSurface.isValid()) {
            Log.e(TAG, "无效的Surface");
            return;
        }
        // Prepare EGL before we start the preview.
        mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
        mDisplaySurface = new WindowSurface(mEglCore, mPreviewSurface, false);
        mDisplaySurface.makeCurrent();

        mFullFrameBlit = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        mTextureId = mFullFrameBlit.createTextureObject();
        mCameraTexture = new SurfaceTexture(mTextureId);
        mCameraTexture.setOnFrameAvailableListener(this);

        // 编码器
        try {
            // Integer division drops the fractional part of the preview rate here.
            mEncoder = new SurfaceEncoder(mVideoWidth, mVideoHeight, mBitRate, mCameraPreviewThousandFps / 1000, this);
        } catch (Exception e) {
            e.printStackTrace();
            // After this, mEncoderSurface stays null and the preview is never started, so
            // drawFrame skips every frame.
            handleError(ERROR_CONFIGURE_CODEC, e.getMessage());
            return;
        }
        // The FLAG_RECORDABLE given to EglCore lets the encoder's input Surface serve as an EGL
        // window surface.
        mEncoderSurface = new WindowSurface(mEglCore, mEncoder.getInputSurface(), true);

        try {
            mCamera.setPreviewTexture(mCameraTexture);
            mCamera.setDisplayOrientation(getCameraDisplayOrientation(mContext, mCameraId));
            mCamera.startPreview();
        } catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Each release checks for null, so this also works after an initCore that stopped part way.
     * EglCore is released last because the surfaces and the program belong to it.
     */
    private void uninitCore() {
        if (mEncoder != null) {
            mEncoder.shutdown();
            mEncoder = null;
        }
        if (mCameraTexture != null) {
            mCameraTexture.release();
            mCameraTexture = null;
        }
        if (mDisplaySurface != null) {
            mDisplaySurface.release();
            mDisplaySurface = null;
        }
        if (mEncoderSurface != null) {
            mEncoderSurface.release();
            mEncoderSurface = null;
        }
        if (mFullFrameBlit != null) {
            mFullFrameBlit.release(false);
            mFullFrameBlit = null;
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
    }

    /**
     * To take the device into consideration which might be rotated, we need
     * to know orientation of the camera.
     */
    static int getCameraDisplayOrientation(Context context, int cameraId) {
        // 获取屏幕当前方向
        int displayDegrees = 0;
        // A null WindowManager or a rotation value outside the four cases leaves displayDegrees at
        // 0.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            int rotation = wm.getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_0:
                    displayDegrees = 0;
                    break;
                case Surface.ROTATION_90:
                    displayDegrees = 90;
                    break;
                case Surface.ROTATION_180:
                    displayDegrees = 180;
                    break;
                case Surface.ROTATION_270:
                    displayDegrees = 270;
                    break;
            }
        }

        // 获取相机的原始方向
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        // compensate the mirror if front camera
        int resultDegrees;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera: add the angles, then mirror. For example, a sensor at 270 with the
            // display at 0 gives 270, which mirrors to 90.
            resultDegrees = (info.orientation + displayDegrees) % 360;
            resultDegrees = (360 - resultDegrees) % 360; // compensate the mirror
        } else { // back-facing
            // Back camera: subtract the display angle from the sensor angle. For example, a sensor
            // at 90 with the display at 270 gives (90-270+360)%360 = 180.
            resultDegrees = (info.orientation - displayDegrees + 360) % 360;

            // 解决部分设备后置相机预览问题：tb8788p1_64_bsp
            if (Build.MODEL.equals("tb8788p1_64_bsp")) {
                // On this one model the back camera's preview rotation is always forced to 0.
                resultDegrees = 0;
            }
        }

        Log.i(Build.MODEL, "相机预览旋转" + resultDegrees + "度");
        return resultDegrees;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Each frame is drawn as soon as it arrives; frames are not queued or dropped here.
        drawFrame();
    }

    /**
     * Draws a frame onto the preview surface and the encoder surface.
     * <p/>
     * This will be called whenever we get a new preview frame from the camera.
     * If a frame arrives after shutdown, it is skipped.
     */
    private void drawFrame() {
        // The encoder surface is checked as well because initCore can return before it is created.
        if (mEglCore == null || mEncoderSurface == null) {
            Log.d(TAG, "Skipping drawFrame after shutdown");
            return;
        }

        // Latch the next frame from the camera.
        mDisplaySurface.makeCurrent();
        // updateTexImage needs this EGL context to be current, so makeCurrent comes first.
        mCameraTexture.updateTexImage();
        mCameraTexture.getTransformMatrix(mTmpMatrix);

        // Fill the preview surface with it.
        int viewWidth = mPreviewWidth;
        int viewHeight = mPreviewHeight;
        // The viewport is the preview size fixed in the constructor.
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        mFullFrameBlit.drawFrame(mTextureId, mTmpMatrix);
        mDisplaySurface.swapBuffers();

        // 画面截取
        if (mTakePictureFlag) {
            mTakePictureFlag = false;
            byte[] data = takePhoto();
            if (mPictureCallback != null && data != null) {
                mPictureCallback.onPictureTaken(data);
            }
            mPictureCallback = null;
        }

        // 切换到编码器的Surface
        mEncoderSurface.makeCurrent();
        // 纠正视频画面比例
        int fitWidth = mVideoWidth;
        int fitHeight = mVideoHeight;
        // A landscape preview fills the whole encoder frame. A portrait preview keeps its aspect
        // ratio and is centred: with 480x640 video and a 1080x1920 preview, fitWidth =
        // 640*1080/1920 = 360 and the viewport is (60, 0, 360, 640).
        if (viewWidth > viewHeight) {
            GLES20.glViewport(0, 0, fitWidth, fitHeight);
        } else {
            fitWidth = fitHeight * viewWidth / viewHeight;
            if (fitWidth > mVideoWidth) {
                // The clamp applies when the preview is wider in proportion than the video, so the
                // viewport never goes past the encoder frame.
                fitWidth = mVideoWidth;
            }
            GLES20.glViewport((mVideoWidth - fitWidth)/2, (mVideoHeight - fitHeight)/2, fitWidth, fitHeight);
        }
        // Clearing the buffer blanks the side bars left outside a narrower viewport.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        mFullFrameBlit.drawFrame(mTextureId, mTmpMatrix);

        // Set the presentation time stamp from the SurfaceTexture's time stamp.
        mEncoder.frameAvailableSoon();
        // The SurfaceTexture's camera timestamp becomes the encoded frame's presentation time;
        // swapBuffers then submits the frame to the encoder.
        mEncoderSurface.setPresentationTime(mCameraTexture.getTimestamp());

        mEncoderSurface.swapBuffers();
    }

    /**
     * Set by takePicture2 and used up by drawFrame on the next frame.
     */
    private boolean mTakePictureFlag;

    /**
     * 在下一帧绘制时截取预览画面
     */
    @Deprecated
    public void takePicture2(PictureCallback pictureCallback) {
        // Replaces any pending callback, so only the latest caller gets the result.
        mPictureCallback = pictureCallback;
        mTakePictureFlag = true;
    }

    /**
     * Uses the camera's still capture and restarts the preview in the JPEG callback; it does
     * nothing without an open camera or with a null callback.
     */
    public void takePicture(final PictureCallback callback) {
        Camera camera = getCamera();
        if (camera != null && callback != null) {
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    camera.startPreview();
                    callback.onPictureTaken(data);
                }
            });
        }
    }

    private byte[] takePhoto() {
        // The same cache file is overwritten on every snapshot.
        File cacheFile = new File(mContext.getCacheDir(), "camera_frame");
        try {
            mDisplaySurface.saveFrame(cacheFile);

            Bitmap cameraFrame = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            if (cameraFrame != null) {
                // flip the image vertically
                Matrix matrix = new Matrix();
                matrix.postScale(1, -1);
                Bitmap scaledImage = Bitmap.createBitmap(cameraFrame, 0, 0, cameraFrame.getWidth(), cameraFrame.getHeight(), matrix, true);
                cameraFrame.recycle();

                if (scaledImage != null) {
                    // The result is a JPEG at quality 50; the method returns null if reading the
                    // frame, decoding it or compressing it fails.
                    byte[] result = saveAsJpg(scaledImage, 50);
                    scaledImage.recycle();
                    return result;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the compressed bytes, or null if compression throws.
     */
    private static byte[] saveAsJpg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream os = null;
        try {
            byte[] bytes;
            os = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
            os.flush();
            bytes = os.toByteArray();
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCodecConfig(MediaFormat format) {
        // Adds up the remaining bytes of csd-0 and csd-1, then copies both from their current
        // positions into one array with csd-0 first. For example, 20 bytes plus 8 bytes give a
        // 28-byte array with csd-1 at offset 20. The copy uses array(), so the buffers must be
        // backed by arrays, and their positions do not move.
        int outputLength = 0;
        ByteBuffer sps = null;
        if (format.containsKey("csd-0")) {
            sps = format.getByteBuffer("csd-0");
            outputLength += sps.remaining();
        }
        ByteBuffer pps = null;
        if (format.containsKey("csd-1")) {
            pps = format.getByteBuffer("csd-1");
            outputLength += pps.remaining();
        }
        byte[] outData = null;
        if (outputLength > 0) {
            outData = new byte[outputLength];
            int ptr = 0;
            if (sps != null) {
                int limit = sps.remaining();
                System.arraycopy(sps.array(), sps.position(), outData, ptr, limit);
                ptr += limit;
            }
            if (pps != null) {
                int limit = pps.remaining();
                System.arraycopy(pps.array(), pps.position(), outData, ptr, limit);
            }
        }
        // This is null when neither key is present, and copyWithHeader then copies only the
        // payload.
        mSPSPPSChunks = outData;

        // The frame rate is written into the format before the listener sees it.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mCameraPreviewThousandFps / 1000);

        if (mStreamListener != null) {
            mStreamListener.onStreamStarted(this, format);
        }
    }

    @Override
    public void onCodecData(ByteBuffer output, MediaCodec.BufferInfo info) {
        if (mStreamListener != null) {
            int allocateSize = output.remaining();
            if (mTempBuffer == null || mTempBuffer.length < allocateSize) {
                mTempBuffer = new byte[allocateSize];
            }
            // Reads from the buffer's position to its limit and moves the position forward; the
            // listener gets the raw BufferInfo flags as frameType.
            output.get(mTempBuffer, 0, output.remaining());
            mStreamListener.onStreamData(this, mTempBuffer, 0, allocateSize, info.presentationTimeUs, info.flags);
        }
    }

    @Override
    public void onCodecClose() {
        if (mStreamListener != null) {
            mStreamListener.onStreamStoped(this);
        }
        // Cleared only after the listener has been told.
        mSPSPPSChunks = null;
    }

    /**
     * out must hold size bytes plus the header for a key frame; the method returns the number of
     * bytes written, e.g. a 28-byte header with a 1000-byte key frame gives 1028.
     */
    public int copyWithHeader(byte[] input, int offset, int size, int frameType, byte[] out) {
        if (mSPSPPSChunks != null && isKeyFrame(frameType)) {
            System.arraycopy(mSPSPPSChunks, 0, out, 0, mSPSPPSChunks.length);
            System.arraycopy(input, offset, out, mSPSPPSChunks.length, size);
            return mSPSPPSChunks.length + size;
        } else {
            System.arraycopy(input, offset, out, 0, size);
            return size;
        }
    }

    public static boolean isKeyFrame(int frameType) {
        // A bit test, so other flags set next to the key-frame flag do not change the result.
        return (frameType & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME;
    }
}
