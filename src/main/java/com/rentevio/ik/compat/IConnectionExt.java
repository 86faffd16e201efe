/*
 * Package-internal extension of IConnection. It adds event handler registration, remote input and
 * input mode, screenshots, media projection setup, the outgoing queue size, and path-to-URL
 * resolution.
 */
package com.rentevio.ik.compat;

import android.graphics.Rect;
import android.media.projection.MediaProjection;
import android.util.Size;

import com.rentevio.net.msg.Msg;

interface IConnectionExt extends IConnection {
    /**
     * String and flag constants for input modes and input options.
     */
    String INPUT_MODE_DEFAULT = "client_mode";
    String INPUT_MODE_MOUSE = "mouse_mode";
    String INPUT_MODE_TOUCH = "touch_mode";

    int INPUT_FLAG_DEFAULT = 0;
    int INPUT_FLAG_SHOW_KEYBOARD = 1;

    void registerEventHandler(IEventHandler eventHandler);

    void unregisterEventHandler(IEventHandler eventHandler);

    <T extends IEventHandler> T findEventHandler(Class<T> clazz);

    IInput getRemoteInput();

    String getCurrentInputMode();

    Size getRemoteDeviceScreenSize();

    void screenshot(Rect bounds);

    void setOnScreenshotListener(OnScreenshotListener listener);

    void setOnInputModeChangedListener(OnInputModeChangedListener listener);

    // MediaProjection

    void requestMediaProjection(OnMediaProjectionPreparedListener listener);

    void setupMediaProjection(MediaProjection mediaProjection);

    // MediaPlayer

    @Override
    IMediaPlay getMediaPlayer();

    // RemoteTools

    @Override
    ITools getRemoteTools();

    // FilePush

    @Override
    IFilePush getFilePush();

    // Message

    @Override
    void sendMsgAsync(Msg msg);

    /**
     * RemoteFile reads this to throttle itself, pausing while more than 10 messages are queued.
     */
    int getMsgQueueSize();

    // resource path

    String getRealUrl(String path);

    String[] getRealUrls(String[] paths);

    // ScreenRecorder

    @Override
    IScreenRecord getScreenRecorder();

    void setRemoteDeviceStateListener(Client.OnRemoteDeviceStateListener listener);
}
