package com.rentevio.common.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * Facts about this device's screen.
 */
public final class Device {
    private Device() {
    }

    /**
     * The full display size in pixels, system bars included.
     */
    public static Point getDisplayRealSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // getRealSize counts the system bars, which getSize leaves out.
        wm.getDefaultDisplay().getRealSize(size);
        return size;
    }
}
