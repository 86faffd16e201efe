/*
 * Stand-in for grafika's floating camera window (outside code no registry serves), written from
 * CameraWindow's calls: a small overlay with the camera preview (media.R view_global_camera) that
 * streams through CameraRecord; its close button goes to the KeyListener. CameraRecord opens the
 * back camera when there is one, so the back flag is only kept.
 */
package com.android.grafika;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import com.rentevio.media.R;

public class GlobalCamera implements TextureView.SurfaceTextureListener {
    public interface KeyListener {
        void onCloseKeyPressed();
    }

    private final Context context;
    private final CameraRecord.Quality quality;
    private final CameraRecord.OnStreamListener listener;
    private final boolean backCamera;
    private View window;
    private CameraRecord cameraRecord;

    public GlobalCamera(Context context, CameraRecord.Quality quality, CameraRecord.OnStreamListener listener, boolean backCamera) {
        this.context = context.getApplicationContext();
        this.quality = quality;
        this.listener = listener;
        this.backCamera = backCamera;
    }

    public void start(final KeyListener keyListener) {
        if (window != null) {
            return;
        }
        window = LayoutInflater.from(context).inflate(R.layout.view_global_camera, null);
        ((TextureView) window.findViewById(R.id.surface)).setSurfaceTextureListener(this);
        window.findViewById(R.id.close).setOnClickListener(v -> {
            if (keyListener != null) {
                keyListener.onCloseKeyPressed();
            }
        });
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.END | Gravity.BOTTOM;
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(window, lp);
    }

    public void stop() {
        if (cameraRecord != null) {
            cameraRecord.stop();
            cameraRecord = null;
        }
        if (window != null) {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(window);
            window = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        cameraRecord = new CameraRecord(context, new Surface(surface), width, height, quality, listener);
        cameraRecord.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (cameraRecord != null) {
            cameraRecord.stop();
            cameraRecord = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
