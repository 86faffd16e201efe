/*
 * Takes a single screenshot through a MediaProjection and saves it as an image file. The setters
 * choose the format (JPEG by default), an optional crop rectangle, a maximum width and a target
 * file, and each returns this for chaining. capture mirrors the display into an ImageReader
 * through a virtual display and waits up to about a second for a frame. It then turns the frame
 * into a Bitmap, crops and scales it, saves it through Utils.saveBitmap at quality 70, and
 * releases the virtual display and reader. It returns the saved file, or null.
 */
package com.rentevio.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * 截图类 未指定保存文件时，截图保存在缓存目录的 Screenshots 下
 */
public final class ScreenCapture
{
    private Bitmap.CompressFormat format;
    /**
     * Applied only when it lies fully inside the screen; otherwise it is ignored without notice.
     */
    private Rect cropRect;
    private File saveFile;
    /**
     * Zero or negative disables scaling.
     */
    private int maxWidth;

    public ScreenCapture()
    {
        this.format = Bitmap.CompressFormat.JPEG;
    }

    public ScreenCapture setSaveFormat(Bitmap.CompressFormat format)
    {
        this.format = format;
        return this;
    }

    public ScreenCapture setSaveFile(File saveFile)
    {
        this.saveFile = saveFile;
        return this;
    }

    public ScreenCapture setCropRect(Rect cropRect)
    {
        this.cropRect = cropRect;
        return this;
    }

    public ScreenCapture setMaxWidth(int maxWidth)
    {
        this.maxWidth = maxWidth;
        return this;
    }

    public File capture(Context context, MediaProjection mediaProjection)
    {
        // Stops the projection afterwards, so a projection passed here serves one capture only.
        return capture(context, mediaProjection, true);
    }

    /**
     * 截屏并保存，返回保存的文件，失败返回 null
     */
    public File capture(Context context, MediaProjection mediaProjection, boolean stopProjection)
    {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm;
        int width, height;
        if (wm != null)
        {
            Display display = wm.getDefaultDisplay();
            Point realSize = new Point();
            // Uses the real display size rather than the usable app area; without a WindowManager
            // it falls back to the resource metrics.
            display.getRealSize(realSize);
            width = realSize.x;
            height = realSize.y;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            dm = displayMetrics;
        }
        else
        {
            dm = context.getResources().getDisplayMetrics();
            width = dm.widthPixels;
            height = dm.heightPixels;
        }
        // RGBA_8888 matches the byte order copyPixelsFromBuffer expects for an ARGB_8888 bitmap;
        // at most two images are held at once.
        final ImageReader mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        VirtualDisplay mVD = null;
        Bitmap bitmap = null;
        Image image = null;
        try
        {
            // Ten tries spaced 100 ms apart, about one second in all, because acquireLatestImage
            // returns null until the first frame arrives.
            int i = 10;
            mVD = mediaProjection.createVirtualDisplay("screen-capture-display", width, height, dm.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, mImageReader.getSurface(), null, null);
            // 等待首帧图像，最多重试10次
            while (i-- > 0 && image == null)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                image = mImageReader.acquireLatestImage();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (image != null)
        {
            final Image.Plane[] planes = image.getPlanes();
            final ByteBuffer buffer = planes[0].getBuffer();
            final int pixelStride = planes[0].getPixelStride();
            final int rowStride = planes[0].getRowStride();
            // Rows can be wider than the image. With width 1080, pixelStride 4 and rowStride 4352,
            // the padding is 32 bytes, or 8 pixels, so the bitmap is 1088 wide and then cropped
            // back to 1080.
            final int rowPadding = rowStride - pixelStride * width;
            bitmap = Bitmap.createBitmap(rowPadding / pixelStride + width, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);
            final Bitmap cropBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
            // Closing the image hands it back to the reader once its pixels are copied.
            image.close();
            bitmap = cropBitmap;
        }
        File file = null;
        if (bitmap != null)
        {
            // 裁剪一下
            if (this.cropRect != null && this.cropRect.left >= 0 && this.cropRect.top >= 0 && this.cropRect.right <= width && this.cropRect.bottom <= height)
            {
                // Crops only when the rectangle fits inside the screen bounds.
                final Bitmap cropBitmap = Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top,
                        cropRect.width(), cropRect.height());
                // createBitmap can return the same instance, so the old bitmap is recycled only
                // when a new one was made.
                if (cropBitmap != null && cropBitmap != bitmap)
                {
                    bitmap.recycle();
                    bitmap = cropBitmap;
                }
            }
            // 再重新缩放一下
            final int newWidth = maxWidth;
            // Keeps the aspect ratio: maxWidth 720 on a 1080x2340 bitmap gives 720x1560. With
            // maxWidth 0 both values are 0 and scaling is skipped.
            final int newHeight = newWidth * bitmap.getHeight() / bitmap.getWidth();
            if (newWidth > 0 && newHeight > 0)
            {
                final Bitmap finalBitmap = Utils.zoomBitmap(bitmap, newWidth, newHeight);
                if (finalBitmap != null && finalBitmap != bitmap)
                {
                    bitmap.recycle();
                    bitmap = finalBitmap;
                }
            }
            File saveDir = new File(context.getCacheDir(), "Screenshots");
            String fileName = "screenshot_" + System.nanoTime();
            // 保存图片
            if (this.saveFile != null)
            {
                File saveFile = this.saveFile;
                if (saveFile.exists())
                {
                    // An existing target file is deleted before saving.
                    saveFile.delete();
                }
                saveDir = saveFile.getParentFile();
                fileName = saveFile.getName();
                if (fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".png"))
                {
                    // Strips a four-character .jpg or .png suffix, matched without regard to case;
                    // a .jpeg suffix is kept.
                    fileName = fileName.substring(0, fileName.length() - 4);
                }
            }
            else
            {
                // 如果截图太多了，就删除以前的，防止占用空间过大
                File[] files = saveDir.listFiles();
                // Once the default folder holds more than 20 files, every file in it is deleted,
                // not only the oldest.
                if (files != null && files.length > 20)
                {
                    for (File f : files)
                    {
                        f.delete();
                    }
                }
            }
            // Saved at quality 70; file stays null if saving fails.
            file = Utils.saveBitmap(bitmap, saveDir, fileName, this.format, 70);
            bitmap.recycle();
        }
        if (mVD != null)
        {
            // The virtual display is released and the reader closed whether or not a frame was
            // captured.
            mVD.release();
        }
        if (stopProjection)
        {
            mediaProjection.stop();
        }
        mImageReader.close();
        return file;
    }

}
