/*
 * Controls a presentation opened from a URI: thumbnails, current page, page switching, full
 * screen, and state and thumbnail listeners.
 */
package com.rentevio.ik.compat;

import android.net.Uri;

public interface IPPTControl {
    String[] getThumbnails();
    boolean isOpened();
    int getCurrentPage();
    void openPPT(Uri uri);
    void showPage(int page);
    void showFullscreen();
    void setStateListener(OnPPTStateListener listener);
    void setThumbnailsChangedListener(OnPPTThumbnailsChangedListener listener);
}
