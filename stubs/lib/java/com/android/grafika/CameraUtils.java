/*
 * Stand-in for grafika's camera helpers (outside code no registry serves), written from
 * CameraRecord's, CameraActivity's, CameraLiveActivity's and CameraStream's calls.
 */
package com.android.grafika;

import android.hardware.Camera;
import android.util.Log;

import java.util.List;

@SuppressWarnings("deprecation")
public class CameraUtils {
    private static final String TAG = "CameraUtils";

    public static boolean hasCamera() {
        return Camera.getNumberOfCameras() > 0;
    }

    public static boolean hasBackCamera() {
        return hasFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static boolean hasFrontCamera() {
        return hasFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private static boolean hasFacing(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the supported preview size closest in area to width x height (the exact one if there).
     */
    public static void choosePreviewSize(Camera.Parameters parameters, int width, int height) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return;
        }
        Camera.Size best = sizes.get(0);
        long target = (long) width * height;
        for (Camera.Size size : sizes) {
            if (size.width == width && size.height == height) {
                best = size;
                break;
            }
            if (Math.abs((long) size.width * size.height - target) < Math.abs((long) best.width * best.height - target)) {
                best = size;
            }
        }
        parameters.setPreviewSize(best.width, best.height);
    }

    /**
     * Fixes the preview fps range to [fps, fps] when the camera has it, else keeps its current
     * range.
     *
     * @return the chosen rate, fps x 1000
     */
    public static int chooseFixedPreviewFps(Camera.Parameters parameters, int desiredThousandFps) {
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        if (ranges != null) {
            for (int[] range : ranges) {
                if (range[0] == range[1] && range[0] == desiredThousandFps) {
                    parameters.setPreviewFpsRange(range[0], range[1]);
                    return range[0];
                }
            }
        }
        int[] current = new int[2];
        parameters.getPreviewFpsRange(current);
        int fps = current[0] == current[1] ? current[0] : current[1];
        Log.d(TAG, "no fixed " + desiredThousandFps + " range, using " + fps);
        return fps > 0 ? fps : desiredThousandFps;
    }

    public static boolean isSupportFocusMode(Camera.Parameters parameters, String focusMode) {
        List<String> modes = parameters.getSupportedFocusModes();
        return modes != null && modes.contains(focusMode);
    }

    public static boolean isSupportFocusMode(Camera camera, String focusMode) {
        return isSupportFocusMode(camera.getParameters(), focusMode);
    }
}
