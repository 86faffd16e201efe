package com.rentevio.drawing;

import java.io.File;

/**
 * Receives the saved screenshot file, or a failure with no details.
 */
public interface ScreenshotCallback {
    void onScreenshotSuccessful(File file);

    void onScreenshotFailure();
}
