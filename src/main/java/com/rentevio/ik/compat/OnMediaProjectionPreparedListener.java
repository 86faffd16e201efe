/*
 * Callback that receives a MediaProjection together with its connection.
 */
package com.rentevio.ik.compat;

import android.media.projection.MediaProjection;

/**
 * 屏幕采集已授权
 */
interface OnMediaProjectionPreparedListener {
    void onMediaProjectionPrepared(IConnectionExt connection, MediaProjection mediaProjection);
}
