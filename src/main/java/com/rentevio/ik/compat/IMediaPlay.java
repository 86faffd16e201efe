/*
 * Remote playback of a media URI, with start, pause, stop, seek in milliseconds, state queries and
 * a listener.
 */
package com.rentevio.ik.compat;

import android.net.Uri;

public interface IMediaPlay {
    void openMedia(Uri uri);
    boolean canPause();
    boolean canSeek();
    boolean isPlaying();
    boolean isPaused();
    void start();
    void pause();
    void stopPlayBack();
    void seekTo(long msec);
    void setStateListener(OnPlayStateListener listener);
}
