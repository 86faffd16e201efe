/*
 * Holds a single static RemoteDevice that is created once by init and released by uninit. Creation
 * registers eight event handlers, applies the stored client exception listener, and then calls the
 * prepared listener. Listeners set before init are kept in static fields so a later init still
 * applies them. The static helpers fall back to null, true or a no-op when no device exists.
 */
package com.rentevio.ik.compat;

import android.content.Context;

public final class YK {
    interface OnPreparedListener {
        void onPrepared(IConnectionExt connection);
    }

    static boolean AllowAudioPlaybackCapture = true;
    private static RemoteDevice device;
    private static OnClientExceptionListener clientExceptionListener;

    private static OnPreparedListener preparedListener;

    public static IConnection getConnection() {
        return device;
    }

    public static synchronized void init(Context context) {
        init(context, true);
    }

    /**
     * A second init while a device exists does nothing, so autoConnect from later calls is
     * ignored.
     */
    public static synchronized void init(Context context, boolean autoConnect) {
        if (device == null) {
            device = new RemoteDevice(context, autoConnect);
            device.registerEventHandler(new InputImpl());
            device.registerEventHandler(new ToolsImpl());
            device.registerEventHandler(new FilePushImpl());
            device.registerEventHandler(new PPTControl());
            device.registerEventHandler(new MediaPlayer());
            device.registerEventHandler(new ScreenRecorder());
            device.registerEventHandler(new MediaLiveStudio());
            device.registerEventHandler(new ExtensionImpl());
            device.setOnClientExceptionListener(clientExceptionListener);
            if (preparedListener != null) {
                // The prepared listener is only called here, so setPreparedListener must run
                // before init for it to fire.
                preparedListener.onPrepared(device);
            }
        }
    }

    public static synchronized void uninit(Context context) {
        if (device != null) {
            device.release();
            // Clearing the field lets a later init build a fresh device with new handlers.
            device = null;
        }
    }

    public static synchronized boolean isAdmin() {
        if (device != null) {
            return device.isAdmin();
        }
        // Returns true when no device has been created yet.
        return true;
    }

    public static synchronized void setClientExceptionListener(OnClientExceptionListener l) {
        // The listener is stored so that a device created later by init still receives it.
        clientExceptionListener = l;
        if (device != null) {
            device.setOnClientExceptionListener(l);
        }
    }

    static IConnectionExt getConnectionExt() {
        return device;
    }

    static synchronized void setPreparedListener(OnPreparedListener l) {
        preparedListener = l;
    }

    public static void setAllowAudioPlaybackCapture(boolean enabled) {
        AllowAudioPlaybackCapture = enabled;
    }

    /**
     * Reads the field once into a local. Before init or after uninit, the handler is dropped.
     */
    public static void registerEventHandler(IEventHandler handler) {
        RemoteDevice device = YK.device;
        if (device != null) {
            device.registerEventHandler(handler);
        }
    }

    public static <T extends IEventHandler> T findEventHandler(Class<T> type) {
        RemoteDevice device = YK.device;
        return device != null ? device.findEventHandler(type) : null;
    }
}
