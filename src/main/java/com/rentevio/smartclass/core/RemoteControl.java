package com.rentevio.smartclass.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.rentevio.media.ScreenCapture;
import com.rentevio.net.RentevioClient;
import com.rentevio.net.msg.Msg;
import com.rentevio.net.msg.Msg2;
import com.rentevio.smartclass.fss.FileShareEventHander;
import com.rentevio.smartclass.media.MediaEventHandler;
import com.rentevio.smartclass.miracast.MiracastEventHandler;
import com.rentevio.smartclass.msg2.Commands;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The classroom link that RemoteControlService holds: drives core.Client against the classroom
 * server, hands every received message to the registered EventHandlers (higher priority first,
 * the first that returns true consumes it), tells handlers and listeners when the link goes online
 * or offline, and holds the screen-capture permission (MediaProjection), keeping the service in
 * the foreground while it does.
 */
final class RemoteControl implements IRemoteControl, IRemoteControlCompat, IMediaProjection {
    private static final String TAG = "RemoteControl";
    private static final String CHANNEL_ID = "classroom";
    private static final int NOTIFICATION_ID = 39108;

    private final Service service;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final List<EventHandler> eventHandlers = new CopyOnWriteArrayList<>();
    private final List<OnClientStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<OnMediaProjectionPreparedListener> projectionListeners = new ArrayList<>();
    private Prefs prefs;
    private Client client;
    private MediaProjection mediaProjection;

    /**
     * Handlers run in priority order and the first that returns true stops the rest. The
     * copy-on-write list lets this run on the client's thread while handlers are registered.
     */
    private final RentevioClient.OnReceiveMessageListener dispatcher = (c, ip, msg) -> {
        for (EventHandler handler : eventHandlers) {
            if (handler.onHandleMessage(RemoteControl.this.service, this, msg)) {
                return true;
            }
        }
        return false;
    };

    private final Client.OnClientStateListener clientState = new Client.OnClientStateListener() {
        @Override
        public void onConnected() {
            for (EventHandler handler : eventHandlers) {
                handler.online(service, RemoteControl.this);
            }
            for (OnClientStateListener listener : stateListeners) {
                listener.online(RemoteControl.this);
            }
        }

        @Override
        public void onDisconnected() {
            for (EventHandler handler : eventHandlers) {
                handler.offline(service, RemoteControl.this);
            }
            for (OnClientStateListener listener : stateListeners) {
                listener.offline(RemoteControl.this);
            }
        }

        @Override
        public void onReadyToReconnect() {
            Log.i(TAG, "reconnecting to " + client.getBindingServerIP());
        }
    };

    RemoteControl(Service service) {
        this.service = service;
        // Registration runs before handlers are added and before the client is created and
        // enabled, so the first messages and state changes reach them.
        Commands.registerAll();
        prefs = Prefs.getInstance(service);
        client = new Client(service.getApplicationContext(), prefs);
        client.setClientStateListener(clientState);
        client.registerOnReceiveMessageListener(dispatcher);
        registerEventHandler(new FileShareEventHander());
        registerEventHandler(new MediaEventHandler());
        registerEventHandler(new MiracastEventHandler());
        client.create();
        client.setEnabled(true);
    }

    /**
     * Offline, handlers torn down, the capture permission given back and the client closed.
     */
    void release() {
        // Handlers and listeners hear offline before handlers are torn down, even though the
        // client is closed afterwards.
        if (client.isOnline()) {
            clientState.onDisconnected();
        }
        for (EventHandler handler : eventHandlers) {
            handler.onTeardown();
        }
        eventHandlers.clear();
        cancelMediaProjection();
        client.unregisterOnReceiveMessageListener(dispatcher);
        client.setEnabled(false);
        client.destroy();
    }

    // ---- link ----

    @Override
    public boolean isOnline() {
        return client.isOnline();
    }

    @Override
    public void connectFromQRCode(String ip, int port) {
        client.bindServer(ip, port);
    }

    @Override
    public void connectFromUser(String ip, int port) {
        client.bindServer(ip, port);
    }

    @Override
    public void disconnect() {
        client.unbindServer(true);
    }

    @Override
    public void sendMsgAsync(Msg2 msg) {
        client.sendMsgAsync(null, msg);
    }

    @Override
    public void sendMsgAsyncCompat(Msg msg) {
        client.sendMsgAsync(null, msg);
    }

    @Override
    public String getLastServerAddress() {
        return prefs.getServerIp();
    }

    @Override
    public void clearServerAddressHistory() {
        prefs.setServerIp(null).save();
    }

    @Override
    public String getLocalIp() {
        return client.getMyIp();
    }

    @Override
    public String getServerIp() {
        return client.getServerIp();
    }

    @Override
    public int getServerPort() {
        return client.getServerPort();
    }

    @Override
    public String getServerName() {
        return client.getServerName();
    }

    @Override
    public String getServerDeviceId() {
        return client.getServerDeviceId();
    }

    @Override
    public String getClientDeviceId() {
        return prefs.getDeviceId();
    }

    @Override
    public void setClientDeviceId(String devId) {
        prefs.setDeviceId(devId);
    }

    @Override
    public String getClientType() {
        return prefs.getClientType();
    }

    @Override
    public void setClientType(String classType) {
        prefs.setClientType(classType).save();
    }

    @Override
    public String getDisplayName() {
        return prefs.getDisplayName();
    }

    @Override
    public void setDisplayName(String name) {
        // Saves and broadcasts only on a real change. setPackage keeps the broadcast inside this
        // app.
        if (!String.valueOf(name).equals(prefs.getDisplayName())) {
            prefs.setDisplayName(name).save();
            service.sendBroadcast(new Intent(ACTION_DISPLAY_NAME_CHANGED).setPackage(service.getPackageName())
                    .putExtra(EXTRA_DISPLAY_NAME, prefs.getDisplayName()));
        }
    }

    @Override
    public void addOnClientStateListener(OnClientStateListener listener) {
        // Adding a listener already present does nothing, so it is not called twice.
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    @Override
    public void removeOnClientStateListener(OnClientStateListener listener) {
        stateListeners.remove(listener);
    }

    @Override
    public void setInterceptMessageListener(OnInterceptMessageListener listener) {
        client.setInterceptMessageListener(listener);
    }

    @Override
    public void setOnClientExceptionListener(OnClientExceptionListener listener) {
        client.setClientExceptionListener(listener);
    }

    @Override
    public void setOnClientRegisterListener(OnClientRegisterListener listener) {
        client.setClientRegisterListener(listener);
    }

    // ---- handlers ----

    /**
     * One handler per class: a second one of the same class is ignored.
     */
    @Override
    public synchronized void registerEventHandler(EventHandler eventHandler) {
        // Matched by exact class, so a subclass of a registered handler counts as a different
        // handler.
        if (findEventHandler(eventHandler.getClass()) != null) {
            return;
        }
        eventHandler.onSetup(service);
        List<EventHandler> sorted = new ArrayList<>(eventHandlers);
        sorted.add(eventHandler);
        // stable: equal priorities keep their registration order
        Collections.sort(sorted, (a, b) -> Integer.compare(b.getPriority(), a.getPriority()));
        eventHandlers.clear();
        eventHandlers.addAll(sorted);
        // A handler added while already online is told so at once. Otherwise it would wait for the
        // next connect.
        if (client.isOnline()) {
            eventHandler.online(service, this);
        }
    }

    @Override
    public List<EventHandler> getEventHandlers() {
        return Collections.unmodifiableList(new ArrayList<>(eventHandlers));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends EventHandler> T findEventHandler(Class<T> clazz) {
        for (EventHandler handler : eventHandlers) {
            // Exact class only: asking for a superclass finds nothing.
            if (handler.getClass() == clazz) {
                return (T) handler;
            }
        }
        return null;
    }

    @Override
    @Deprecated
    public IUser getUser() {
        return new IUser() {
            @Override
            public String getGroupId() {
                return prefs.getGroupId();
            }

            @Override
            public void setGroupId(String groupId) {
                prefs.setGroupId(groupId).save();
            }

            @Override
            public String getUserId() {
                return prefs.getUserId();
            }

            @Override
            public void setUserId(String userId) {
                prefs.setUserId(userId).save();
            }

            @Override
            public String getUserName() {
                return prefs.getUserName();
            }

            @Override
            public void setUserName(String userName) {
                prefs.setUserName(userName).save();
            }

            @Override
            public String getUserPhoto() {
                return prefs.getUserPhoto();
            }

            @Override
            public void setUserPhoto(String userPhoto) {
                prefs.setUserPhoto(userPhoto).save();
            }
        };
    }

    // ---- screen capture ----

    /**
     * With the permission already held the listener is called at once; else the system's consent
     * screen is shown first.
     */
    @Override
    public void requestMediaProjection(OnMediaProjectionPreparedListener listener) {
        // Runs on the main thread, where mediaProjection and the listener queue are used. Only the
        // first queued request opens the consent screen; later ones wait for the same answer.
        uiHandler.post(() -> {
            if (mediaProjection != null) {
                listener.onMediaProjectionPrepared(this, mediaProjection);
                return;
            }
            projectionListeners.add(listener);
            if (projectionListeners.size() == 1) {
                // A service must start an activity in a new task.
                service.startActivity(new Intent(service, ProjectionConsentActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
    }

    void onProjectionResult(int resultCode, Intent data) {
        MediaProjection projection = null;
        if (data != null) {
            // Goes to the foreground before getMediaProjection. From Android 10 a media-projection
            // foreground service must already be running when the projection is obtained.
            startForegroundForProjection();
            MediaProjectionManager manager = (MediaProjectionManager) service.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            projection = manager.getMediaProjection(resultCode, data);
        }
        if (projection != null) {
            setupMediaProjection(projection);
        } else {
            // On refusal every waiting listener hears cancel. The queue is copied and cleared
            // first, so a listener that asks again starts a fresh request.
            service.stopForeground(true);
            List<OnMediaProjectionPreparedListener> listeners = new ArrayList<>(projectionListeners);
            projectionListeners.clear();
            for (OnMediaProjectionPreparedListener listener : listeners) {
                listener.onMediaProjectionCancelled(this);
            }
        }
    }

    private void startForegroundForProjection() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating the channel again with the same id is harmless, so this runs on every
            // grant.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, service.getApplicationInfo().loadLabel(service.getPackageManager()), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(service, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(service);
        }
        // A notification needs a small icon. An app with no icon (0) gets a platform one.
        int icon = service.getApplicationInfo().icon != 0 ? service.getApplicationInfo().icon : android.R.drawable.ic_menu_share;
        Notification notification = builder.setSmallIcon(icon)
                .setContentTitle(service.getApplicationInfo().loadLabel(service.getPackageManager())).build();
        // From Android 10 the foreground type must name media projection, or the projection is
        // refused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            service.startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public void setupMediaProjection(MediaProjection projection) {
        mediaProjection = projection;
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // Only the current projection clears the state. A stop from an older one leaves a
                // newer one alone.
                if (mediaProjection == projection) {
                    mediaProjection = null;
                    service.stopForeground(true);
                    service.sendBroadcast(new Intent(ACTION_MEDIA_PROJECTION_UNAVAILABLE).setPackage(service.getPackageName()));
                }
            }
        }, uiHandler);
        // Copy then clear, so a listener that asks again from its callback gets the held
        // projection at once.
        List<OnMediaProjectionPreparedListener> listeners = new ArrayList<>(projectionListeners);
        projectionListeners.clear();
        for (OnMediaProjectionPreparedListener listener : listeners) {
            listener.onMediaProjectionPrepared(this, projection);
        }
    }

    @Override
    public MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    @Override
    public void cancelMediaProjection() {
        // The field is nulled here as well, since the stop callback runs later on the main thread.
        MediaProjection projection = mediaProjection;
        if (projection != null) {
            projection.stop();
        }
        mediaProjection = null;
        service.stopForeground(true);
    }

    @Override
    public void teardownMediaProjection() {
        cancelMediaProjection();
    }

    // ---- screenshots ----

    @Override
    public void screenshot(int quality, OnScreenshotListener listener) {
        // Only whether quality is below 100 matters: 100 or more gives PNG, less gives JPEG.
        capture(0, null, quality < 100, listener);
    }

    @Override
    public void screenshot(Rect clipBounds, OnScreenshotListener listener) {
        capture(0, clipBounds, false, listener);
    }

    /**
     * The screen without the navigation bar: the part of the display apps may use.
     */
    @Override
    public void screenshotWithoutNavigationBar(int debounceMillis, OnScreenshotListener listener) {
        // getSize gives the area apps may use, which leaves out the navigation bar. The crop
        // starts at the top-left corner.
        Display display = ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        capture(debounceMillis, new Rect(0, 0, size.x, size.y), false, listener);
    }

    /**
     * The listener hears of the start, then the delay and capture run on their own thread so the
     * main thread is not blocked. The result is posted back to the main thread.
     */
    private void capture(int delayMillis, Rect crop, boolean jpeg, OnScreenshotListener listener) {
        requestMediaProjection((rc, projection) -> {
            listener.onScreenshotStart();
            new Thread(() -> {
                try {
                    // A negative delay is treated as 0. If interrupted, the capture still goes
                    // ahead.
                    Thread.sleep(Math.max(delayMillis, 0));
                } catch (InterruptedException ignore) {
                }
                File dir = new File(service.getCacheDir(), "screenshots");
                dir.mkdirs();
                File file = new ScreenCapture()
                        .setSaveFile(new File(dir, System.currentTimeMillis() + (jpeg ? ".jpg" : ".png")))
                        .setSaveFormat(jpeg ? android.graphics.Bitmap.CompressFormat.JPEG : android.graphics.Bitmap.CompressFormat.PNG)
                        .setCropRect(crop)
                        .capture(service, projection, false);
                uiHandler.post(() -> listener.onScreenshotResult(file));
            }, "screenshot").start();
        });
    }
}
