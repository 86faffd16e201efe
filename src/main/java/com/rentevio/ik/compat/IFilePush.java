/*
 * Opens a video, audio, image or document URI on the remote side.
 */
package com.rentevio.ik.compat;

import android.net.Uri;

public interface IFilePush {
    void openVideo(Uri uri);
    void openAudio(Uri uri);
    void openImage(Uri uri);
    void openImageWhitAnimation(Uri uri);
    void openDocument(Uri uri);
}
