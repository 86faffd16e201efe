package com.rentevio.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Saving, decoding, rotating and measuring images.
 */
public final class BitmapUtil {
    private static final String TAG = "BitmapUtil";

    private BitmapUtil() {
    }

    /**
     * Writes dir/name plus the format's extension (quality 90); null on failure.
     */
    public static File saveBitmap(Bitmap bitmap, File dir, String name, Bitmap.CompressFormat format) {
        // Any format other than PNG or JPEG gets ".webp". The extension is worked out before the
        // null checks.
        String extension = format == Bitmap.CompressFormat.PNG ? ".png" : format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
        // The folder is created only when it is not already a directory. If it can't be created,
        // nothing is written.
        if (bitmap == null || dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return null;
        }
        File file = new File(dir, name + extension);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (bitmap.compress(format, 90, out)) {
                return file;
            }
        } catch (IOException e) {
            Log.e(TAG, "save " + file, e);
        }
        // This is reached when compress returns false or the write throws. Deleting the file
        // leaves no truncated image behind.
        file.delete();
        return null;
    }

    /**
     * The clockwise rotation the image's EXIF orientation asks for: 0, 90, 180 or 270.
     */
    public static int getBitmapDegree(String path) {
        try {
            // Files that can't be read log a warning and count as unrotated.
            return new ExifInterface(path).getRotationDegrees();
        } catch (IOException e) {
            Log.w(TAG, "no EXIF in " + path, e);
            return 0;
        }
    }

    /**
     * A multiple of 360, negatives included, returns the same instance. Any other angle returns a
     * new bitmap and leaves the original unrecycled.
     */
    public static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degree) {
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Filtering smooths the result for angles that are not right angles.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Decodes the file, halving its size until it fits twice the screen's larger side.
     */
    public static Bitmap decodeFile(Context context, File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode fills outWidth and outHeight without allocating pixels. An
        // unreadable file leaves them at -1, so the loop never runs.
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int limit = Math.max(metrics.widthPixels, metrics.heightPixels) * 2;
        int sampleSize = 1;
        // Example: a 1080x2340 screen gives a limit of 4680, and a 12000 px side gives 6000 and
        // then 3000, so sampleSize is 4. A limit of 0 would keep doubling, hence the guard.
        while (limit > 0 && Math.max(options.outWidth, options.outHeight) / sampleSize > limit) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Safe to call twice or with null.
     */
    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * The image's width and height in pixels, or null when it can't be read.
     */
    public static Point getImageSize(Context context, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            Log.w(TAG, "size of " + uri, e);
            return null;
        }
        // A stream that can't be decoded leaves the sizes at -1.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * A frame of the video with the overlay (a play sign) drawn in its middle; null without one.
     */
    @SuppressWarnings("deprecation")
    public static Bitmap getVideoThumbnail(String path, Bitmap overlay) {
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        if (thumbnail == null || overlay == null) {
            return thumbnail;
        }
        // A Canvas needs a mutable bitmap, so an immutable frame is copied first.
        Bitmap result = thumbnail.isMutable() ? thumbnail : thumbnail.copy(Bitmap.Config.ARGB_8888, true);
        // An overlay larger than the frame gets a negative offset and is clipped on both sides.
        new Canvas(result).drawBitmap(overlay, (result.getWidth() - overlay.getWidth()) / 2f,
                (result.getHeight() - overlay.getHeight()) / 2f, null);
        // The original is recycled only when a copy replaced it, never the returned bitmap.
        if (result != thumbnail) {
            thumbnail.recycle();
        }
        return result;
    }
}
