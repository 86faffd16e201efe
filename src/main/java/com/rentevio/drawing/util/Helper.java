/*
 * Static helpers that convert between dp and pixels using the system display density, format and
 * parse ARGB colour strings, and shrink a rectangle so it matches another rectangle's aspect
 * ratio. The helpers keep no shared state apart from the dither size, which is computed once when
 * the class loads.
 */
package com.rentevio.drawing.util;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.DisplayMetrics;

public class Helper {

    /**
     * 点抖动范围
     */
    public static final float POINT_DITHER_SIZE = convertDpToPixels(1.0f);

    /**
     * Convert Dp to Pixel
     */

    public static float convertDpToPixels(float dp) {
        // Resources.getSystem() gives the system-wide density rather than one from an app context.
        // For example, 1.0 dp at density 2.0 gives 2.0 px.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return dp * metrics.density;
    }


    public static float convertPixelsToDp(float px) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // This is the inverse of convertDpToPixels. For example, 3 px at density 1.5 gives 2 dp.
        return px / metrics.density;
    }

    /**
     * 根据A,R,G,B生成十六进制颜色字符串
     *
     * @param color ARGB颜色值
     * @return "#AARRGGBB"的字符串
     */
    public static String colorString(int color) {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        StringBuilder sb = new StringBuilder();
        sb.append('#');
        // Each channel is padded to two lowercase hex digits, because toHexString drops leading
        // zeros. For example, alpha 10 becomes "0a", so 0x0AFF0080 gives "#0aff0080".
        sb.append((a > 15 ? Integer.toHexString(a) : "0" + Integer.toHexString(a)));
        sb.append((r > 15 ? Integer.toHexString(r) : "0" + Integer.toHexString(r)));
        sb.append((g > 15 ? Integer.toHexString(g) : "0" + Integer.toHexString(g)));
        sb.append((b > 15 ? Integer.toHexString(b) : "0" + Integer.toHexString(b)));
        return sb.toString();
    }

    /**
     * 解析颜色字符串
     *
     * @param colorString 形如#RRGGBB, #AARRGGBB的颜色字符串
     * @return 解析出的AARRGGBB
     * @see Color#parseColor(String)
     */
    public static int parseColor(String colorString) {
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse.
        return Color.parseColor(colorString);
    }

    /**
     * 根据目标矩形调整大小，使帧矩形的宽高比与目标矩形一致
     *
     * @param frame  要调整大小的帧矩形
     * @param target 目标矩形
     * @return 调整大小之后的矩形。
     */
    public static RectF resizeFrame(RectF frame, final RectF target) {
        // 比例
        float ratio = (float) frame.width() / frame.height();
        float newRatio = (float) target.width() / target.height();
        // 宽度
        float newWidth, newHeight;
        // If the frame is relatively wider than the target, its height is kept and its width is
        // cut. For example, a 200x100 frame (ratio 2) with a 100x100 target (ratio 1) becomes
        // 100x100.
        if (ratio > newRatio) {
            // 保持高度，收缩宽度
            newHeight = frame.height();
            newWidth = frame.height() * newRatio;
        } else {
            // 保持宽度，收缩高度
            newWidth = frame.width();
            newHeight = frame.width() / newRatio;
        }
        final float dw = frame.width() - newWidth;
        final float dh = frame.height() - newHeight;
        // Both branches only shrink, so dw and dh are never negative, and a frame that already
        // matches is left alone.
        if (dw > 0 || dh > 0) {
            // The frame is inset equally on both sides, which keeps it centred. In the example
            // above it loses 50 on the left and 50 on the right. The same object is changed in
            // place and then returned.
            frame.inset(dw / 2, dh / 2);
        }
        return frame;
    }

}
