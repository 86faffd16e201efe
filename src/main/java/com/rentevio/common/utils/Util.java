package com.rentevio.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers the screens share: time labels, dated file names, resource URIs and tinting.
 */
public final class Util {
    private Util() {
    }

    /**
     * mm:ss, or hh:mm:ss from one hour on; 3725000 ms gives "01:02:05".
     */
    public static String generateTime(long ms) {
        // Negative input counts as 0 and gives "00:00".
        long totalSeconds = Math.max(ms, 0) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        // Hours don't wrap: 25 hours gives "25:00:00".
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * The prefix (none when null) followed by the current date and time, e.g. IMG_20261214_085301.
     */
    public static String addDateTime(String prefix) {
        // Locale.US keeps the digits ASCII whatever the device language.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return prefix == null ? time : prefix + time;
    }

    /**
     * android.resource://package/id, which Glide and image views load like any URI.
     */
    public static Uri resourceIdToUri(Context context, int resId) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.getPackageName())
                .appendPath(String.valueOf(resId))
                .build();
    }

    /**
     * The drawable tinted with the colour resource; the drawable is mutated, not shared.
     */
    public static Drawable getTintDrawable(Context context, int drawableRes, int colorRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        // mutate gives this drawable its own state, so the tint does not reach other drawables
        // loaded from the same resource.
        drawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorRes));
        return drawable;
    }

    /**
     * The INTERNET permission is granted at install time, so there is nothing to ask.
     */
    public static void testInternetPermission() {
    }
}
