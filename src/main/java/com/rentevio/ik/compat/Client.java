/*
 * Keeps a self-reconnecting message connection to the server whose IP is bound in Prefs, on
 * SERVER_PORT, and tracks whether the client is online along with the server's session data.
 * Callbacks from the base client are reposted to the main-thread handler, and the state fields are
 * updated there. The client goes online only when the message channel is attached and a usable
 * MsgServerInfo has arrived. At that point it sends its MsgClientInfo and notifies the state and
 * remote-device listeners. Closing, errors and IP changes go through reconnectDelayed, which drops
 * the current connection and schedules connectAction no sooner than CONNECT_TIMEOUT after the last
 * attempt.
 */
package com.rentevio.ik.compat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.rentevio.common.utils.IPv4Util;
import com.rentevio.ik.msg.MsgClientInfo;
import com.rentevio.ik.msg.MsgConfigChanged;
import com.rentevio.ik.msg.MsgHeartbeat;
import com.rentevio.ik.msg.MsgLive;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgServerInfo;
import com.rentevio.ik.msg.MsgTeardownConnection;
import com.rentevio.net.RentevioClient;
import com.rentevio.net.msg.Msg;
import com.rentevio.reg.Reg;
import com.rentevio.smartclass.RegisterManager;

@SuppressWarnings({"unused", "StringFormatInvalid"})
final class Client extends RentevioClient {
    private static final String TAG = "YK客户端";

    private final Prefs config;
    private final boolean admin;
    private final Handler uiHandler;

    private String serverName; // 服务名
    private String httpServer; // http服务地址
    private String ftpServer; // ftp服务地址
    private boolean supportStudent; // 是否支持学生端
    private int remoteScreenWidth, remoteScreenHeight; // 屏幕宽、高
    private String serverPlatform; // 服务端平台
    private boolean isLivePlayerActivated = false;// 直播是否打开

    // This is the last server info received. It is cleared when the client closes, so a new one is
    // needed after every reconnect.
    private MsgServerInfo session;
    private boolean enabled; // 启用网络连接
    private boolean attached; // 消息通道是否已附加
    private boolean online; // 是否在线

    private long lastConnectTime;

    // The port is non-final, so code in the same package can change it before the next connect
    // call.
    static int SERVER_PORT = 37373;
    // This is the minimum gap in milliseconds between two connect attempts, enforced by
    // reconnectDelayed.
    private static final long CONNECT_TIMEOUT = 10000;

    Client(Context context, Prefs config, boolean admin) {
        super(context);
        this.config = config;
        this.admin = admin;
        // Base-client callbacks are posted through this main-looper handler, so the state they
        // touch changes on the main thread.
        this.uiHandler = new Handler(Looper.getMainLooper());

        RegisterManager.getInstance(getContext());
    }

    boolean isAdmin() {
        return admin;
    }

    /**
     * 设置网络连接或断开
     *
     * @param enabled 启用或禁用
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Before the base client is created, only the flag is stored. After that, the connection
        // is dropped and a new one is scheduled only while enabled.
        if (isCreated()) reconnectDelayed();
    }

    /**
     * 获取主线程hanlder
     *
     * @return 主线程Handler
     */
    public Handler getUiHandler() {
        return uiHandler;
    }

    private void runOnUiThread(Runnable runnable) {
        // post queues the runnable even when the caller is already on the main thread, so it runs
        // on a later loop pass.
        uiHandler.post(runnable);
    }

    ///////////////////////////////////////////////////////////////////////////
    // 客户端状态接口
    ///////////////////////////////////////////////////////////////////////////
    private OnNetworkStateListener networkStateListener;

    /**
     * 设置网络切换监听器，该监听器用于监听网络状态，如本机IP
     *
     * @param listener 监听器
     */
    public void setNetworkStateListener(OnNetworkStateListener listener) {
        this.networkStateListener = listener;
    }

    interface OnClientStateListener {
        void onConnected();

        void onDisconnected();

        void onRefused(int reason);

        void onReadyToReconnect();
    }

    public interface OnRemoteDeviceStateListener {
        void onRemoteDeviceAvailable();

        void onRemoteDeviceUnavailable();

        void onRemoteDeviceSizeChanged(int width, int height);
    }

    private OnRemoteDeviceStateListener remoteDeviceStateListener;

    /**
     * 设置远程设备监听器。该监听器用于接收远程设备的状态，例如是否连接到服务端。
     * 如果设置监听器时，服务端已可用，则立即调用onRemoteDeviceAvailable()方法，否则调用onRemoteDeviceUnavailable()方法。
     *
     * @param listener 监听器
     */
    public void setOnRemoteDeviceStateListener(OnRemoteDeviceStateListener listener) {
        this.remoteDeviceStateListener = listener;
        if (listener != null) {
            // A listener set while the client is online gets the available event right away, plus
            // the size if a positive one is known. It does not have to wait for the next change.
            if (online) {
                listener.onRemoteDeviceAvailable();

                final int width = this.remoteScreenWidth;
                final int height = this.remoteScreenHeight;

                if (width > 0 && height > 0) {
                    listener.onRemoteDeviceSizeChanged(width, height);
                }
            } else {
                listener.onRemoteDeviceUnavailable();
            }
        }
    }

    /**
     * 获取远程设备屏幕宽度
     *
     * @return 远程屏幕宽度
     */
    public int getRemoteDeviceScreenWidth() {
        return remoteScreenWidth;
    }

    /**
     * 获取远程设备屏幕高度
     *
     * @return 远程屏幕高度
     */
    public int getRemoteDeviceScreenHeight() {
        return remoteScreenHeight;
    }

    /**
     * 获取服务端类型
     *
     * @return 服务端类型
     */
    public String getServerType() {
        // This returns null from the moment the client closes until the next MsgServerInfo
        // arrives.
        return session != null ? session.type : null;
    }

    /**
     * 获取Http服务地址
     *
     * @return Http服务地址
     */
    public String getHttpServer() {
        return httpServer;
    }

    /**
     * 获取Ftp服务地址
     *
     * @return Ftp服务地址
     */
    public String getFtpServer() {
        return ftpServer;
    }

    /**
     * 是否允许学生端连接此服务端
     *
     * @return 允许返回true，否则返回false
     */
    public boolean isSupportStudent() {
        return supportStudent;
    }

    /**
     * 服务端是否为Android平台
     *
     * @return 是否连接Android服务端
     */
    public boolean isAndroidPlatform() {
        return serverPlatform != null && "android".equals(serverPlatform);
    }

    ///////////////////////////////////////////////////////////////////////////
    // RentevioClient的回调
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onLocalIpChanged(String ip) {
        super.onLocalIpChanged(ip);
        // The environment check runs only when there is a local address, and the reconnect is
        // scheduled on the main thread.
        if (ip != null) Reg.checkEnvironment();
        runOnUiThread(() -> {
            reconnectDelayed();
            if (networkStateListener != null) networkStateListener.onLocalIpChanged(getMyIp());
        });
    }

    @Override
    public void onUnhandledMessage(RentevioClient client, String packageName, Msg msg) {
        if (msg instanceof MsgHeartbeat) {
            // 心跳包
        } else if (msg instanceof MsgServerInfo) {
            // 服务端的会话信息
            final MsgServerInfo info = (MsgServerInfo) msg;
            runOnUiThread(() -> {
                Log.i(TAG, info.toString());
                // The URL placeholders are replaced with the current server IP. A null URL becomes
                // an empty string, not null.
                ftpServer = (info.ftpUrl != null) ? getRealUrl(info.ftpUrl) : "";
                httpServer = (info.httpUrl != null) ? getRealUrl(info.httpUrl) : "";
                serverName = info.name;
                serverPlatform = info.platform;
                remoteScreenWidth = info.screenWidth;
                remoteScreenHeight = info.screenHeight;
                // Student support needs both the version5x flag and a positive maxClients.
                supportStudent = info.version5x && info.maxClients > 0;
                session = info;
                // Server info and the attach event can arrive in either order, and whichever
                // arrives second brings the client online.
                notifyOnlineSafety();
            });
        } else if (msg instanceof MsgConfigChanged) {
            // 远程配置改变
            final MsgConfigChanged changed = (MsgConfigChanged) msg;
            runOnUiThread(() -> {
                final int width = changed.screenWidth;
                final int height = changed.screenHeight;

                // Sizes that are not positive are ignored, so the old size stays.
                if (width > 0 && height > 0) {
                    remoteScreenWidth = width;
                    remoteScreenHeight = height;

                    final OnRemoteDeviceStateListener listener = remoteDeviceStateListener;
                    if (listener != null) {
                        // Listeners get an unavailable/available pair before the new size, which
                        // lets them rebuild for that size.
                        listener.onRemoteDeviceUnavailable();
                        listener.onRemoteDeviceAvailable();
                        listener.onRemoteDeviceSizeChanged(width, height);
                    }
                }
            });
        } else if (msg instanceof MsgTeardownConnection) {
            // 断开连接
            final MsgTeardownConnection connectionMsg = (MsgTeardownConnection) msg;
            runOnUiThread(() -> {
                // A teardown without an error text is ignored. With one, it is reported as refused
                // with reason -1, while reason 0 means the screen is in use.
                if (connectionMsg.error != null) {
                    Log.e(TAG, connectionMsg.error);
                    if (clientStateListener != null) clientStateListener.onRefused(-1);
                }
            });
        } else {
            Log.w(TAG, String.format("未处理的消息[%s]: %s", packageName, msg.toString()));
            // 直播播放器未打开时，再次请求服务端关闭直播
            if (msg instanceof MsgLiveData) {
                final MsgLiveData liveData = (MsgLiveData) msg;
                runOnUiThread(() -> {
                    // Live data that arrives while the player is not active is answered with
                    // MsgLive action 0 for the same session, asking the server again to stop the
                    // stream.
                    if (isLivePlayerActivated) {//说明已打开远程桌面
                        return;
                    }
                    MsgLive msgLive = new MsgLive();
                    msgLive.sessionId = liveData.sessionId;
                    msgLive.action = 0;
                    sendMsgAsync(null, msgLive);
                    Log.w(TAG, "LivePlayer关闭远程桌面失败，再次请求关闭");
                });
            }
        }
    }

    final void setLivePlayerActivated(boolean livePlayerActivated) {
        this.isLivePlayerActivated = livePlayerActivated;
    }

    // This is called both on attach and on server info. It does nothing until both are present. If
    // the session is not useable, the client reports refused(0) and stays offline.
    private void notifyOnlineSafety() {
        // 已附加且收到会话信息时，检查大屏是否可用
        if (attached && session != null) {
            if (session.useable) {
                MsgClientInfo clientInfo = new MsgClientInfo();
                clientInfo.uniqueId = config.getDeviceId();
                clientInfo.platform = "android";
                clientInfo.admin = admin;
                // Client info is sent on every call that passes the checks. notifyOnline's guard
                // still fires the listeners only once per online period.
                super.sendMsgAsync(null, clientInfo);
                notifyOnline();
            } else {
                Log.e(TAG, "有其他设备正在使用大屏");
                if (clientStateListener != null) clientStateListener.onRefused(0);
            }
        }
    }

    @Override
    public void onAttachMessager() {
        runOnUiThread(() -> {
            attached = true;
            notifyOnlineSafety();
        });
    }

    @Override
    public void onDetachMessager() {
        runOnUiThread(() -> {
            attached = false;
            notifyOffline();
        });
    }

    @Override
    public void onClientClosed() {
        super.onClientClosed();
        runOnUiThread(() -> {
            // Only the session is reset here, and reconnectDelayed then drops the connection and
            // schedules the next attempt.
            session = null;
            reconnectDelayed();
        });
    }

    @Override
    public void onClientError(Throwable e) {
        super.onClientError(e);
        runOnUiThread(() -> {
            // Errors and connect failures are forwarded to the exception listener before the
            // client goes offline.
            if (clientExceptionListener != null) clientExceptionListener.onClientException(e);
            notifyOffline();
        });
    }

    @Override
    public void onClientConnectFail(String reason, Throwable e) {
        super.onClientConnectFail(reason, e);
        runOnUiThread(() -> {
            if (clientExceptionListener != null) clientExceptionListener.onClientException(e);
            notifyOffline();
        });
    }

    @Override
    public void onClientConnected(String serverAddress) {
        Context context = getContext();
        // Reg.init runs only for admin clients that still have a context, and before the base
        // class handles the connection.
        if (context != null && admin) Reg.init(context, "Y2xvdnNvZnQ=");
        super.onClientConnected(serverAddress);
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * 是否在线
     *
     * @return 是否可用
     */
    public boolean isOnline() {
        return online;
    }

    private void notifyOnline() {
        // The guard makes repeat calls do nothing. The state listener hears about the connection
        // before the device listener.
        if (!online) {
            online = true;
            Log.i(TAG, "---------------------上线---------------------");
            if (clientStateListener != null) clientStateListener.onConnected();
            if (remoteDeviceStateListener != null) {
                remoteDeviceStateListener.onRemoteDeviceAvailable();

                final int width = this.remoteScreenWidth;
                final int height = this.remoteScreenHeight;

                if (width > 0 && height > 0) {
                    remoteDeviceStateListener.onRemoteDeviceSizeChanged(width, height);
                }
            }
        }
    }

    private void notifyOffline() {
        if (online) {
            online = false;
            Log.i(TAG, "---------------------下线---------------------");
            if (remoteDeviceStateListener != null) remoteDeviceStateListener.onRemoteDeviceUnavailable();
            if (clientStateListener != null) clientStateListener.onDisconnected();
            // The size is reset after the listeners are told, so a listener set later is not
            // replayed a stale size.
            this.remoteScreenWidth = this.remoteScreenHeight = 0;
        }
    }

    private void reconnectDelayed() {
        // Any pending attempt is removed, so at most one connectAction is queued.
        uiHandler.removeCallbacks(connectAction);
        disconnect();
        if (enabled && getMyIp() != null) {
            // The delay counts from the last attempt. For example, if the last attempt was 1000 ms
            // ago the delay is 9000 ms. After bindStaticServerIP sets lastConnectTime to 0 the
            // delay is negative and is clamped to 0, so the attempt runs immediately.
            long delay = (lastConnectTime + CONNECT_TIMEOUT) - System.currentTimeMillis();
            uiHandler.postDelayed(connectAction, Math.max(0, delay));
            Log.i(TAG, String.format("%.1f秒后再次尝试连接", (delay = Math.max(0, delay)) / 1000.0f));
        }
    }

    private final Runnable connectAction = new Runnable() {
        @Override
        public void run() {
            String localIp = getMyIp();
            String serverIp = getStaticServerIP();
            // Both a local IP and a bound server IP are needed. Without them nothing is
            // rescheduled until the next reconnectDelayed trigger.
            if (!TextUtils.isEmpty(localIp) && !TextUtils.isEmpty(serverIp)) {
                if (clientStateListener != null) clientStateListener.onReadyToReconnect();
                connectTo(serverIp);
            }
        }
    };

    private void connectTo(String serverIp) {
        if (!enabled) {
            Log.i(TAG, "当前设置为禁用连接");
            return;
        }
        // The attempt is logged only when the client is offline or the target differs from the
        // current server.
        if (!online || !serverIp.equals(getServerIp()))
            Log.i(TAG, String.format("尝试连接%s，本机已绑定%s", serverIp, getStaticServerIP()));

        uiHandler.removeCallbacks(connectAction);
        connect(serverIp, SERVER_PORT);
        // The time is recorded after connect is issued, and the next reconnect delay is measured
        // from it.
        lastConnectTime = System.currentTimeMillis();
    }

    /**
     * 获取静态绑定的服务端IP
     *
     * @return 静态绑定的服务端IP
     */
    public String getStaticServerIP() {
        return config.getServerIp();
    }

    /**
     * 绑定服务端IP并重新连接
     *
     * @param serverIP 要绑定的IP
     */
    public void bindStaticServerIP(String serverIP) {
        // Only a valid IPv4 string is saved. Resetting lastConnectTime makes the reconnect start
        // without waiting.
        if (IPv4Util.isIPAddress(serverIP)) {
            config.setServerIp(serverIP).save();
            this.lastConnectTime = 0;
            reconnectDelayed();
        } else Log.e(TAG, "请输入有效的ip");
    }

    /**
     * 清除绑定的服务端IP
     *
     * @param forceStop 是否同时断开连接
     */
    public void clearStaticServerIP(boolean forceStop) {
        config.setServerIp(null).save();
        // Without forceStop the current connection stays up, and only the saved binding is
        // cleared.
        if (forceStop) disconnect();
    }

    ///////////////////////////////////////////////////////////////////////////

    private OnClientStateListener clientStateListener;

    /**
     * 设置客户端状态监听器，用于接收连接、断开、被拒绝和准备重连的通知。
     *
     * @param listener 监听器
     */
    public void setClientStateListener(OnClientStateListener listener) {
        this.clientStateListener = listener;
    }

    private OnClientExceptionListener clientExceptionListener;

    /**
     * 设置客户端异常监听器，在客户端连接中发生的异常。用于辅助排查错误。
     *
     * @param listener 监听器
     */
    public void setClientExceptionListener(OnClientExceptionListener listener) {
        this.clientExceptionListener = listener;
    }

    /**
     * 获取服务端别名
     *
     * @return 别名
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * 获取真实url，将#host#和$HOST替换为实际地址
     *
     * @param url 要处理的url
     * @return 处理后的url
     */
    final String getRealUrl(String url) {
        String serverIp = getServerIp();
        // Both "#host#" and "$HOST" are replaced with the server IP. When either the server IP or
        // the URL is null, the URL is returned unchanged.
        return serverIp != null && url != null ? url.replace("#host#", serverIp).replace("$HOST", serverIp) : url;
    }

    /**
     * 获取真实urls，将#host#和$HOST替换为实际地址
     *
     * @param urls 要处理的urls
     * @return 处理后的urls
     */
    final String[] getRealUrls(String... urls) {
        String serverIp = getServerIp();
        // Without a server IP the same array is returned as given. Otherwise each element is
        // resolved into a new array.
        if (serverIp != null && urls != null) {
            String[] real = new String[urls.length];
            for (int i = 0; i < urls.length; i++) {
                real[i] = urls[i].replace("#host#", serverIp).replace("$HOST", serverIp);
            }
            return real;
        } else {
            return urls;
        }
    }

    /**
     * 网络切换监听器
     */
    public interface OnNetworkStateListener {
        /**
         * 本机ip变化回调
         *
         * @param ip 本机Ip
         */
        void onLocalIpChanged(String ip);
    }
}
