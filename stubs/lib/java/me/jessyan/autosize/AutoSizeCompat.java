/*
 * Stand-in for AndroidAutoSize's density adaptation (not served by a registry), written from
 * App's calls: the screen's width in pixels spans the design width in dp.
 */
package me.jessyan.autosize;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class AutoSizeCompat {
    private AutoSizeCompat() {
    }

    public static void autoConvertDensityBaseOnWidth(Resources resources, float designWidthInDp) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        if (designWidthInDp <= 0 || metrics.widthPixels <= 0) {
            return;
        }
        float density = metrics.widthPixels / designWidthInDp;
        float fontScale = metrics.density > 0 ? metrics.scaledDensity / metrics.density : 1f;
        metrics.density = density;
        metrics.scaledDensity = density * fontScale;
        metrics.densityDpi = Math.round(density * DisplayMetrics.DENSITY_DEFAULT);
    }
}
