/*
 * A single callback that delivers the Uri of a screenshot result image.
 */
package com.rentevio.ik.compat;

import android.net.Uri;

/**
 * 截屏命令监听器
 */
public interface OnScreenshotListener {
    void onScreenshotResult(Uri imageUri);
}
