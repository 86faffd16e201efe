/*
 * Holds the MediaProjection passed to setupMediaProjection; cancelMediaProjection does nothing
 * unless an implementer overrides it.
 */
package com.rentevio.smartclass.core;

import android.media.projection.MediaProjection;

interface IMediaProjection {

    void setupMediaProjection(MediaProjection mediaProjection);

    MediaProjection getMediaProjection();

    default void cancelMediaProjection() {
    }
}
