package com.rentevio.media;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Display and bitmap helpers for the screen streams.
 */
final class Utils {
    private Utils() {
    }

    private static Display getDisplay(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

    /**
     * Surface.ROTATION_0 .. ROTATION_270 (0..3).
     */
    static int getDisplayRotation(Context context) {
        return getDisplay(context).getRotation();
    }

    static Point getDisplayRealSize(Context context) {
        Point size = new Point();
        getDisplay(context).getRealSize(size);
        return size;
    }

    static boolean isPad(Context context) {
        int layout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return layout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Writes dir/name plus the format's extension; null on failure.
     */
    static File saveBitmap(Bitmap bitmap, File dir, String name, Bitmap.CompressFormat format, int quality) {
        String extension = format == Bitmap.CompressFormat.PNG ? ".png" : format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, name + extension);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (bitmap.compress(format, quality, out)) {
                return file;
            }
        } catch (IOException e) {
            Log.e("Utils", "save " + file, e);
        }
        file.delete();
        return null;
    }
}
