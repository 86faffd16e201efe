/*
 * Wraps a network Client behind the connection interfaces. It forwards connection changes to
 * registered event handlers and client-state listeners, and passes each incoming message to the
 * handlers before handling input-mode and screenshot messages itself. The constructor creates the
 * client and registers a shutdown/reboot receiver; release() undoes both, unregisters every
 * handler and drops the wake lock. While connected it holds a partial wake lock and runs the media
 * service, and each disconnect closes any screen-capture projection and resets the input mode.
 * Screenshot and input-mode callbacks are posted to the client's UI handler, so listeners run
 * there.
 */
package com.rentevio.ik.compat;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.util.Size;
import android.widget.Toast;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.ik.msg.MsgInputMode;
import com.rentevio.ik.msg.MsgScreenshot;
import com.rentevio.ik.msg.MsgScreenshotResult;
import com.rentevio.net.RentevioClient;
import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

final class RemoteDevice implements
        IConnection, IConnectionExt,
        Client.OnNetworkStateListener,
        Client.OnClientStateListener,
        RentevioClient.OnReceiveMessageListener {
    private static final String TAG = "RemoteDevice";

    /**
     * Holds only the application context, weakly; getContext() returns null once it has been
     * collected, which the posted tasks check for.
     */
    private final WeakReference<Context> wContext;
    private final Client client;
    @SuppressWarnings("deprecation")
    private PowerManager.WakeLock wakeLock;
    private final Prefs config;
    private final List<OnClientStateListener> clientStateListeners;
    private final List<IEventHandler> eventHandlers;
    private final BroadcastReceiver receiver;
    private MediaProjection mediaProjection;
    /**
     * Kept so closeMediaProjection can unregister it before stopping the projection it was
     * registered on.
     */
    private MediaProjection.Callback mpCallback;
    /**
     * Pending requester set by requestMediaProjection; setupMediaProjection delivers the
     * projection to it once and then clears it.
     */
    private OnMediaProjectionPreparedListener mediaProjectionPreparedListener;
    private OnScreenshotListener screenshotListener;
    /**
     * Written only inside the task posted by notifyInputModeChanged, so reads show a change only
     * after that task has run.
     */
    private String inputMode = "client_mode";
    private OnInputModeChangedListener inputModeChangedListener;
    /**
     * 连接方式
     * 0-自动连接，1-扫码连接，2-用户指定服务端IP连接
     */
    private int connectType;

    /**
     * The persisted enabled flag is applied before create() and then cleared. If it was true,
     * setClientEnabled(false) saves false and disables the client. If it was false, the client was
     * already disabled. Either way, a new instance ends construction disabled.
     */
    RemoteDevice(Context context, boolean isAdmin) {
        this.wContext = new WeakReference<>(context.getApplicationContext());

        Context ctx = getContext();
        this.clientStateListeners = new ArrayList<>(4);
        this.eventHandlers = new ArrayList<>(16);
        this.config = Prefs.getInstance(ctx);

        this.client = new Client(ctx, config, isAdmin);
        this.client.setNetworkStateListener(this);
        this.client.setClientStateListener(this);
        this.client.registerOnReceiveMessageListener(this);
        this.client.setEnabled(isClientEnabled());
        this.client.create();
        setClientEnabled(false);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction(Intent.ACTION_REBOOT);
        // On shutdown or reboot this disables and disconnects the client directly. The persisted
        // flag is left as it is.
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                client.setEnabled(false);
                client.disconnect();
            }
        };
        ctx.registerReceiver(receiver, filter);
    }

    void release() {
        // Iterates over a copy because unregisterEventHandler removes entries from eventHandlers
        // while the loop runs.
        List<IEventHandler> hs = new ArrayList<>(eventHandlers);
        for (IEventHandler eventHandler : hs) {
            unregisterEventHandler(eventHandler);
        }
        client.setEnabled(false);
        client.destroy();
        setClientEnabled(false);
        // The receiver is registered once in the constructor, so a second release() would make
        // unregisterReceiver throw.
        getContext().unregisterReceiver(receiver);
        releaseWakeLock();
    }

    boolean isAdmin() {
        return client.isAdmin();
    }

    @Override
    public boolean onHandleMessage(RentevioClient client, String srcIp, Msg msg) {
        List<IEventHandler> hs;
        synchronized (this) {
            hs = new ArrayList<>(eventHandlers);
        }
        for (IEventHandler eventHandler : hs) {
            if (eventHandler.onHandleMessage(getContext(), this, msg)) {
                return true;
            }
        }

        if (msg instanceof MsgInputMode) { // 切换输入模式
            MsgInputMode msgInputMode = (MsgInputMode) msg;
            Log.i(TAG, "服务端请求切换模式：" + msgInputMode.inputMode + "，flags=" + msgInputMode.inputFlag);
            // A null mode keeps the current mode but still notifies listeners with the new flags.
            notifyInputModeChanged(msgInputMode.inputMode != null ? msgInputMode.inputMode : getCurrentInputMode(), msgInputMode.inputFlag);
            return true;
        }

        if (msg instanceof MsgScreenshotResult) { // 截屏图片信息
            MsgScreenshotResult rst = (MsgScreenshotResult) msg;
            // A URL takes precedence over inline data. Inline bytes are written to a cache file
            // named by System.nanoTime() with a .jpg suffix. If the context is gone or the write
            // fails, nothing is notified, but the message still counts as handled.
            if (rst.url != null) {
                Uri uri = Uri.parse(rst.url);
                notifyScreenshotResult(uri);
            } else if (rst.data != null) {
                Context ctx = getContext();
                if (ctx != null) {
                    File cacheFile = new File(ctx.getCacheDir(), System.nanoTime() + ".jpg");
                    if (FileUtil.bytes2File(cacheFile, rst.data)) {
                        Uri uri = Uri.fromFile(cacheFile);
                        notifyScreenshotResult(uri);
                    }
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public void onLocalIpChanged(String ip) {
        if (ip == null) {
            Log.d(TAG, "没有可用网络");
        } else {
            if (!isConnected()) {
                Log.d(TAG, "等待连接");
            }
        }
    }

    @Override
    public void onRefused(int errorCode) {
        // Shows the refusal and turns off both the persisted flag and the client, so the user must
        // connect again.
        Toast.makeText(getContext(), R.string.yk__connection_refused_0, Toast.LENGTH_SHORT).show();
        setClientEnabled(false);
    }

    @Override
    public void onConnected() {
        // The wake lock and media service live for the length of the connection; onDisconnected
        // releases and stops them.
        acquireWakeLock();
        Context ctx = getContext();
        ctx.startService(new Intent(ctx, YKMediaService.class));

        Log.d(TAG, "已连接到服务端：" + client.getServerIp());

        for (IEventHandler eventHandler : eventHandlers) {
            eventHandler.online(getContext(), this);
        }

        for (OnClientStateListener clientStateListener : clientStateListeners) {
            clientStateListener.onClientConnected(this);
        }

        // connectType is only logged here: 2 when the user entered an IP, 1 from a QR code,
        // anything else automatic.
        if (connectType == 2) {
            Log.i(TAG, "连接方式->用户指定IP");
        } else if (connectType == 1) {
            Log.i(TAG, "连接方式->扫描二维码");
        } else {
            Log.i(TAG, "连接方式->自动连接");
        }
    }

    @Override
    public void onDisconnected() {
        releaseWakeLock();
        Context ctx = getContext();
        ctx.stopService(new Intent(ctx, YKMediaService.class));

        if (client.getMyIp() != null) {
            Log.d(TAG, "等待连接");
        }

        for (IEventHandler eventHandler : eventHandlers) {
            eventHandler.offline(getContext(), this);
        }

        for (OnClientStateListener clientStateListener : clientStateListeners) {
            clientStateListener.onClientDisconnected(this);
        }

        // Each disconnect closes the projection and resets the mode to "client_mode" with flags 0,
        // which also notifies the input-mode listener.
        closeMediaProjection();
        notifyInputModeChanged("client_mode", 0);
    }

    @Override
    public void onReadyToReconnect() {
        // Resets the type so the next connection is logged as automatic, unless a new QR or user
        // IP is bound first.
        connectType = 0;
    }

    private boolean isClientEnabled() {
        return config.isClientEnabled();
    }

    /**
     * Acts only when the persisted value differs from the request. In that case it saves the flag
     * and toggles the client together.
     */
    private void setClientEnabled(boolean enabled) {
        if (isClientEnabled() != enabled) {
            config.setClientEnabled(enabled).save();
            client.setEnabled(enabled);
        }
    }

    @Override
    public synchronized void registerEventHandler(IEventHandler eventHandler) {
        String clsName = eventHandler.getClass().getName();
        IEventHandler remove = null;
        for (IEventHandler oldHandler : eventHandlers) {
            if (oldHandler.getClass().getName().equals(clsName)) { // 已经注册了
                if (clsName.equals(LivePlayer.class.getName()) && oldHandler != eventHandler) {
                    Log.e(TAG, "只支持一个活动的LivePlayer对象");
                    Log.e(TAG, eventHandler + "即将替换" + oldHandler);
                    // 先取消之前注册的LivePlayer
                    remove = oldHandler;
                    break;
                }
                throw new RuntimeException(String.format("重复注册消息处理器[%s]", clsName));
            }
        }
        if (remove != null) {
            unregisterEventHandler(remove);
        }
        eventHandlers.add(eventHandler);
        Log.i(TAG, String.format("注册消息处理器[%s]", clsName));
        // onSetup runs after the handler is in the list, so it is already visible to dispatch.
        if (eventHandler instanceof EventHandler) {
            ((EventHandler) eventHandler).onSetup(getContext());
        }
        if (eventHandler instanceof LivePlayer) {
            client.setLivePlayerActivated(true);
        }
    }

    @Override
    public synchronized void unregisterEventHandler(IEventHandler eventHandler) {
        // remove() returns false for an unknown handler, so teardown and deactivation happen only
        // for handlers that were registered.
        if (eventHandlers.remove(eventHandler)) {
            if (eventHandler instanceof EventHandler) {
                ((EventHandler) eventHandler).onTeardown();
            }
            Log.i(TAG, String.format("取消注册消息处理器[%s]", eventHandler.getClass().getName()));
            if (eventHandler instanceof LivePlayer) {
                client.setLivePlayerActivated(false);
            }
        }
    }

    @Override
    public <T extends IEventHandler> T findEventHandler(Class<T> clazz) {
        String clsName = clazz.getName();
        for (IEventHandler eventHandler : eventHandlers) {
            if (eventHandler.getClass().getName().equals(clsName)) {
                return (T) eventHandler;
            }
        }
        return null;
    }

    @Override
    public boolean isAndroidPlatform() {
        return client.isAndroidPlatform();
    }

    @Override
    public int getServerPort() {
        return client.getServerPort();
    }

    @Override
    public String getServerIp() {
        return client.getServerIp();
    }

    @Override
    public String getServerName() {
        return client.getServerName();
    }

    @Override
    public String getServerType() {
        return client.getServerType();
    }

    @Override
    public String getHttpServer() {
        return client.getHttpServer();
    }

    @Override
    public String getFtpServer() {
        return client.getFtpServer();
    }

    @Override
    public boolean isSupportStudentInteract() {
        return client.isSupportStudent();
    }

    @Override
    public String getLocalIp() {
        return client.getMyIp();
    }

    @Override
    public boolean isConnected() {
        return client.isOnline();
    }

    @Override
    public void connectFromQRCode(String serverIp) {
        // Rebinds and records the connection type only for a different IP. Reconnecting to the
        // same IP keeps the previous connectType. serverIp must not be null.
        if (!serverIp.equals(client.getStaticServerIP())) {
            connectType = 1;
            client.bindStaticServerIP(serverIp);
        }
        setClientEnabled(true);
    }

    @Override
    public void connectFromUser(String serverIp) {
        // Same rule as the QR path, but recorded as type 2.
        if (!serverIp.equals(client.getStaticServerIP())) {
            connectType = 2;
            client.bindStaticServerIP(serverIp);
        }
        setClientEnabled(true);
    }

    @Override
    public void disconnectFromUser() {
        setClientEnabled(false);
    }

    @Override
    public String getLastServerAddress() {
        return client.getStaticServerIP();
    }

    @Override
    public void clearServerAddressHistory() {
        client.clearStaticServerIP(false);
    }

    @Override
    public void addOnClientStateListener(OnClientStateListener listener) {
        // A new listener is told the current state right away, exactly once. Adding a listener
        // that is already present does nothing.
        if (!clientStateListeners.contains(listener)) {
            clientStateListeners.add(listener);
            if (isConnected()) {
                listener.onClientConnected(this);
            } else {
                listener.onClientDisconnected(this);
            }
        }
    }

    @Override
    public void removeOnClientStateListener(OnClientStateListener listener) {
        clientStateListeners.remove(listener);
    }

    @Override
    public void setOnClientExceptionListener(OnClientExceptionListener listener) {
        client.setClientExceptionListener(listener);
    }

    @Override
    public void sendMsgAsync(Msg msg) {
        client.sendMsgAsync(null, msg);
    }

    @Override
    public int getMsgQueueSize() {
        return client.getMsgQueueSize();
    }

    @Override
    public String getRealUrl(String url) {
        return client.getRealUrl(url);
    }

    @Override
    public String[] getRealUrls(String[] urls) {
        return client.getRealUrls(urls);
    }

    @Override
    public void setRemoteDeviceStateListener(Client.OnRemoteDeviceStateListener listener) {
        client.setOnRemoteDeviceStateListener(listener);
    }

    @Override
    public Size getRemoteDeviceScreenSize() {
        // Builds the size from the remote width and height as the client last reported them.
        return new Size(client.getRemoteDeviceScreenWidth(), client.getRemoteDeviceScreenHeight());
    }

    @Override
    public IInput getRemoteInput() {
        // Each accessor here returns null unless a handler of exactly that class is registered.
        return findEventHandler(InputImpl.class);
    }

    @Override
    public ITools getRemoteTools() {
        return findEventHandler(ToolsImpl.class);
    }

    @Override
    public IFilePush getFilePush() {
        return findEventHandler(FilePushImpl.class);
    }

    @Override
    public IPPTControl getPPTControl() {
        return findEventHandler(PPTControl.class);
    }

    @Override
    public IMediaPlay getMediaPlayer() {
        return findEventHandler(MediaPlayer.class);
    }

    @Override
    public IScreenRecord getScreenRecorder() {
        return findEventHandler(ScreenRecorder.class);
    }

    @Override
    public IMediaLive getMediaLiveStudio() {
        return findEventHandler(MediaLiveStudio.class);
    }

    @Override
    public IExtension getExtension() {
        return findEventHandler(ExtensionImpl.class);
    }

    private void openMediaProjection() {
        // The launch is posted one second later on the UI handler. FLAG_ACTIVITY_NEW_TASK is
        // required because the activity is started from the application context, not from an
        // activity.
        if (mediaProjection == null) {
            client.getUiHandler().postDelayed(() -> {
                Context ctx = getContext();
                if (ctx != null) {
                    Intent intent = new Intent(ctx, MediaProjectionActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                }
            }, 1000);
        }
    }

    @Override
    public void requestMediaProjection(OnMediaProjectionPreparedListener listener) {
        // The listener is stored before the check. When a projection already exists it gets the
        // projection immediately, but it is not cleared, so a later setupMediaProjection notifies
        // it again.
        this.mediaProjectionPreparedListener = listener;
        if (mediaProjection == null) {
            Log.i(TAG, "请求打开MediaProjection");
            openMediaProjection();
        } else {
            Log.i(TAG, "获取MediaProjection");
            if (mediaProjectionPreparedListener != null) {
                mediaProjectionPreparedListener.onMediaProjectionPrepared(this, mediaProjection);
            }
        }
    }

    @Override
    public void setupMediaProjection(MediaProjection mediaProjection) {
        // Any previous projection is stopped and its callback unregistered before the new one
        // replaces it.
        closeMediaProjection();
        Log.i(TAG, "已打开MediaProjection");
        this.mediaProjection = mediaProjection;
        this.mpCallback = new MediaProjection.Callback() {
            @Override
            public void onStop() {
                Log.e(TAG, "MediaProjection被外部程序占用");
                closeMediaProjection();
                Context ctx = getContext();
                if (ctx != null) {
                    // The toast appears only below API level 29. On newer versions the projection
                    // is still closed, but without a message.
                    if (Build.VERSION.SDK_INT < 29) {
                        Toast.makeText(ctx, R.string.core__toast_miracast_error, Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
        this.mediaProjection.registerCallback(mpCallback, client.getUiHandler());
        if (mediaProjectionPreparedListener != null) {
            mediaProjectionPreparedListener.onMediaProjectionPrepared(this, mediaProjection);
            mediaProjectionPreparedListener = null;
        }
    }

    private void closeMediaProjection() {
        if (mediaProjection != null) {
            // The callback is unregistered before stop(), so stopping our own projection does not
            // run onStop, which would re-enter this method and show the toast.
            if (mpCallback != null) {
                mediaProjection.unregisterCallback(mpCallback);
                mpCallback = null;
            }
            mediaProjection.stop();
            mediaProjection = null;
            Log.i(TAG, "已关闭MediaProjection");
        }
    }

    @Override
    public void setOnScreenshotListener(OnScreenshotListener screenshotListener) {
        this.screenshotListener = screenshotListener;
    }

    @Override
    public void screenshot(Rect region) {
        // A null region, or one with zero or negative width or height, asks the server for a
        // full-screen capture.
        if (region == null || region.width() <= 0 || region.height() <= 0) {
            sendMsgAsync(new MsgScreenshot());
        } else {
            sendMsgAsync(new MsgScreenshot(region));
        }
        if (isConnected()) {
            // When connected, listeners receive a null uri after 500 ms, in addition to any result
            // that arrives later through onHandleMessage.
            client.getUiHandler().postDelayed(() -> notifyScreenshotResult(null), 500);
        }
    }

    private void notifyScreenshotResult(Uri uri) {
        client.getUiHandler().post(() -> {
            // The listener is read when the task runs, so one set after posting still receives the
            // result.
            OnScreenshotListener listener = screenshotListener;
            if (listener != null) {
                listener.onScreenshotResult(uri);
            }
        });
    }

    @Override
    public String getCurrentInputMode() {
        return inputMode;
    }

    @Override
    public void setOnInputModeChangedListener(OnInputModeChangedListener listener) {
        inputModeChangedListener = listener;
    }

    private void notifyInputModeChanged(String inputMode, int flags) {
        client.getUiHandler().post(() -> {
            this.inputMode = inputMode;
            OnInputModeChangedListener listener = inputModeChangedListener;
            if (listener != null) {
                listener.onInputModeChanged(inputMode, flags);
            }
        });
    }

    @SuppressLint("WakelockTimeout")
    @SuppressWarnings("deprecation")
    private void acquireWakeLock() {
        // Created once, with a tag made unique by System.nanoTime(). ON_AFTER_RELEASE keeps the
        // screen on briefly after release.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                        "yk_core_partial_wake_lock_" + System.nanoTime());
            }
        }
        if (wakeLock != null && !wakeLock.isHeld()) {
            // Long.MAX_VALUE means there is effectively no timeout. The isHeld check avoids
            // acquiring twice, so the single release() in releaseWakeLock frees the lock.
            wakeLock.acquire(Long.MAX_VALUE);
        }
    }

    @SuppressWarnings("deprecation")
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private Context getContext() {
        return wContext.get();
    }
}
