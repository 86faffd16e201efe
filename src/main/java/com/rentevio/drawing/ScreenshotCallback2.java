/*
 * Extends the screenshot callback with a hook that receives the screenshot and returns a processed
 * Bitmap.
 */
package com.rentevio.drawing;

import android.graphics.Bitmap;

public interface ScreenshotCallback2 extends ScreenshotCallback {
    /**处理快照图片*/
    Bitmap onImageProcessing(Bitmap screenshot);
}
