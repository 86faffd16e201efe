package com.rentevio.media;

import android.graphics.Point;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;
import android.util.Range;

/**
 * Looks up the device's codecs by mime type.
 */
public final class CodecUtil {
    private static final String TAG = "CodecUtil";

    private CodecUtil() {
    }

    public static MediaCodecInfo findEncoder(String mime) {
        return find(mime, true);
    }

    public static MediaCodecInfo findDecoder(String mime) {
        return find(mime, false);
    }

    private static MediaCodecInfo find(String mime, boolean encoder) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() != encoder) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    return info;
                }
            }
        }
        return null;
    }

    public static void listSupportedProfileLevels(MediaCodecInfo codecInfo, String mime) {
        try {
            for (MediaCodecInfo.CodecProfileLevel level : codecInfo.getCapabilitiesForType(mime).profileLevels) {
                Log.i(TAG, codecInfo.getName() + " profile " + level.profile + " level " + level.level);
            }
        } catch (Exception e) {
            Log.w(TAG, "no capabilities for " + mime, e);
        }
    }

    /**
     * The largest video size the first decoder for mime supports, or null without one.
     */
    public static Point getDecoderMaxSize(String mime) {
        MediaCodecInfo info = findDecoder(mime);
        if (info == null) {
            return null;
        }
        MediaCodecInfo.VideoCapabilities video = info.getCapabilitiesForType(mime).getVideoCapabilities();
        if (video == null) {
            return null;
        }
        Range<Integer> widths = video.getSupportedWidths();
        Range<Integer> heights = video.getSupportedHeights();
        return new Point(widths.getUpper(), heights.getUpper());
    }
}
