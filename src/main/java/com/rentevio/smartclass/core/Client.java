/*
 * Keeps a socket client bound to one saved server address and drives its lifecycle.
 * reconnectDelayed cancels any pending attempt, disconnects and schedules connectAction on the
 * main looper, keeping attempts at least ten seconds apart; connectAction calls connectTo only
 * when both a local IP and a bound server IP exist. Once the messenger attaches, the client sends
 * a heartbeat in socks mode and its registration otherwise, and every handshake from the server
 * triggers a registration carrying the secret for the server tag. Server info, built in or decoded
 * by the register listener, marks the client online, and detaching marks it offline. Listener
 * callbacks are posted to the main thread through uiHandler.
 */
package com.rentevio.smartclass.core;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.rentevio.common.utils.IPv4Util;
import com.rentevio.net.RentevioClient;
import com.rentevio.net.NetworkStateReceiver;
import com.rentevio.net.msg.DataFlow;
import com.rentevio.net.msg.Msg;
import com.rentevio.reg.Reg;
import com.rentevio.smartclass.RegisterManager;
import com.rentevio.smartclass.msg.MsgHDHandshake;
import com.rentevio.smartclass.msg.MsgHDRegisterInfo;
import com.rentevio.smartclass.msg2.MsgHandshake;
import com.rentevio.smartclass.msg2.MsgHeartbeat;
import com.rentevio.smartclass.msg2.MsgNotifyConnect;
import com.rentevio.smartclass.msg2.MsgNotifyDisconnect;
import com.rentevio.smartclass.msg2.MsgRegister;
import com.rentevio.smartclass.msg2.MsgServerInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

class Client extends RentevioClient {
    private static final String TAG = "客户端";
    // 两次连接之间的最小间隔
    private static final long CONNECT_TIMEOUT = 10 * 1000L;
    // 手机配置
    private final Prefs config;
    // 允许使用网络
    private boolean enabled;
    // 服务端tag
    private String serverTag;
    // 服务端名称
    private String serverName;
    // 服务端设备ID
    private String serverDeviceId;
    // 主线程Handler
    private final Handler uiHandler;
    // socks模式
    private boolean socks;
    // 重连
    private final Runnable connectAction = new Runnable() {
        @Override
        public void run() {
            // Runs on the main looper after the delay chosen by reconnectDelayed. An empty local
            // or bound server IP skips the attempt silently, and nothing is retried until
            // reconnectDelayed is called again.
            String myIp = getMyIp();
            String serverIp = getBindingServerIP();
            if (!TextUtils.isEmpty(myIp) && !TextUtils.isEmpty(serverIp)) {
                // 通知准备连接
                if (clientStateListener != null) {
                    clientStateListener.onReadyToReconnect();
                }
                // 连接服务器
                connectTo(serverIp);
            }
        }
    };
    // 最近一次连接的时间
    private long lastConnectTime;
    // 是否在线
    private boolean online;
    // 网络状态监听器
    private OnNetworkStateListener networkStateListener;
    // 客户端状态监听器
    private OnClientStateListener clientStateListener;
    // 客户端异常监听器
    private OnClientExceptionListener clientExceptionListener;
    // 消息拦截器
    private OnInterceptMessageListener interceptMessageListener;
    // 客户端注册监听器
    private OnClientRegisterListener clientRegister;

    Client(final Context appCtx, final Prefs config) {
        super(appCtx);
        this.config = config;
        // The reconnect timer and every listener callback go through this main-looper handler, and
        // the online flag is only changed inside tasks posted to it.
        this.uiHandler = new Handler(Looper.getMainLooper());
        this.setSocks(false);
        // 初始化
        RegisterManager.getInstance(getContext());
    }

    /**
     * Only a real change is stored in config. Once the underlying client exists, a change forces a
     * disconnect and a freshly scheduled connect. The mode also decides what onAttachMessager
     * sends and whether reconnectDelayed checks the environment.
     */
    void setSocks(boolean val) {
        if (socks != val) {
            socks = val;
            config.setAarVer(val);
            if (isCreated()) {
                reconnectDelayed();
            }
        }
    }

    /**
     * A change restarts the connection through reconnectDelayed. When the value is false,
     * reconnectDelayed disconnects and schedules nothing, and connectTo refuses as well.
     */
    public void setEnabled(boolean val) {
        if (enabled != val) {
            enabled = val;
            if (isCreated()) {
                reconnectDelayed();
            }
        }
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    private void runOnUiThread(Runnable r) {
        uiHandler.post(r);
    }

    /**
     * 设置网络状态监听器
     */
    public void setNetworkStateListener(OnNetworkStateListener networkStateListener) {
        this.networkStateListener = networkStateListener;
    }

    /**
     * 本机ip变更通知
     *
     * @param newIp 新的ip地址
     */
    @Override
    public void onLocalIpChanged(String newIp) {
        super.onLocalIpChanged(newIp);
        // 验证授权码
        if (newIp != null) {
            // The return value is ignored here; reconnectDelayed calls checkEnvironment again and
            // only uses its result in socks mode.
            Reg.checkEnvironment();
            Log.i(TAG, "已连接网络：" + newIp);
        } else {
            Log.e(TAG, "无网络");
        }
        // Every IP change, including loss of network, goes through reconnectDelayed, which
        // disconnects first and reschedules only when an IP is present. The listener receives
        // getMyIp() as read on the main thread, not newIp.
        runOnUiThread(() -> {
            // 重连
            reconnectDelayed();
            // 通知网络状态变化
            if (networkStateListener != null) {
                networkStateListener.onLocalIpChanged(getMyIp());
            }
        });
    }

    /**
     * 网络服务启动完成通知
     */
    @Override
    public void onAttachMessager() {
        // In socks mode a heartbeat is the first message; otherwise registration is sent at once,
        // and postRif runs again after each handshake.
        runOnUiThread(() -> {
            if (socks) {
                postAck();
            } else {
                postRif();
            }
        });
    }

    private void postAck() {
        sendMsgAsync(null, new MsgHeartbeat());
    }

    /**
     * 发送注册信息
     */
    private void postRif() {
        // 获取注册信息（集成者已自定义注册信息）
        OnClientRegisterListener clientRegister = this.clientRegister;
        // A register listener replaces the built-in MsgRegister completely. Only an
        // MsgHDRegisterInfo gets its secret filled in here; other types are sent as the listener
        // built them, and onClientInfoSentCompleted runs right after sendMsgAsync returns.
        if (clientRegister != null) {
            Log.d(TAG, "编码客户端信息...");
            Msg msg = clientRegister.onEncodeClientInfo();
            // 设置【秘钥】
            if (msg instanceof MsgHDRegisterInfo) {
                ((MsgHDRegisterInfo) msg).secret = Reg.getSecret(serverTag);
            }
            sendMsgAsync(null, msg);
            Log.d(TAG, "向服务器提交客户端信息成功");
            clientRegister.onClientInfoSentCompleted();
            return;
        }
        // 使用内置的注册信息
        MsgRegister rif = new MsgRegister();
        rif.setDataFlow(new DataFlow(null, DataFlow.Policy.ToServer, null));
        rif.platform = "android " + Build.VERSION.RELEASE;
        rif.classType = config.getClientType();
        rif.devId = config.getDeviceId();
        rif.groupId = config.getGroupId();
        rif.userId = config.getUserId();
        rif.name = config.getUserName();
        rif.photo = config.getUserPhoto();
        // serverTag stays null until a handshake arrives, so a registration sent from
        // onAttachMessager before then looks up the secret for a null tag.
        rif.secret = Reg.getSecret(serverTag);
        // mac
        rif.mac = NetworkStateReceiver.getMacAddress(getContext());
        // 头像
        if (rif.photo != null) {
            String photo = rif.photo;
            // Only absolute http or https URLs are kept; a local path such as /sdcard/a.jpg
            // becomes null.
            if (!photo.startsWith("http://") && !photo.startsWith("https://")) {
                rif.photo = null;
            }
        }
        // 去掉mac中的“:”
        if (rif.mac != null) {
            // For example, AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF.
            rif.mac = rif.mac.replace(":", "");
        }
        sendMsgAsync(null, rif);
    }

    /**
     * 拦截收到的消息
     *
     * @return true: 消息已被拦截，将不再转发消息
     */
    @Override
    protected boolean onInterceptMessage(RentevioClient client, String from, Msg msg) {
        // When an interceptor is set, its answer replaces the superclass decision entirely, and
        // true stops further dispatch.
        if (interceptMessageListener != null) {
            return interceptMessageListener.onInterceptReceivedMessage(msg);
        }
        return super.onInterceptMessage(client, from, msg);
    }

    /**
     * 收到消息
     */
    @Override
    public void onUnhandledMessage(RentevioClient client, String from, Msg msg) {
        if (msg instanceof MsgHeartbeat) {
            // 心跳包
        } else if (msg instanceof MsgHandshake) {// 握手
            // The tag is stored on the calling thread before postRif is posted, so the secret
            // lookup sees the new tag.
            serverTag = ((MsgHandshake) msg).tag;
            runOnUiThread(() -> {
                // AarVer不一致时，清空之前保存的注册信息
                if (!config.isSameAarVer(socks)) {
                    Reg.clearCache(getContext());
                    config.setAarVer(socks);
                }
            });
            // 等待消息通道就绪，最多等待10次
            int timeMax = 10;
            // Blocks the calling thread for at most about 10 × 50 ms = 500 ms. If the messenger is
            // still not attached after that, registration is posted anyway.
            while (!isMessengerAttached() && timeMax-- > 0) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }
            runOnUiThread(this::postRif);
        } else if (msg instanceof MsgServerInfo) {// 服务端信息
            // The fields are assigned here and again inside the posted task. notifyOnline fires
            // onConnected only on the offline-to-online change, so repeated server info only
            // refreshes the name and ID.
            MsgServerInfo mserverview = (MsgServerInfo) msg;
            this.serverDeviceId = mserverview.devId;
            this.serverName = mserverview.name;
            runOnUiThread(() -> {
                Log.i(TAG, mserverview.toString());
                serverDeviceId = mserverview.devId;
                serverName = mserverview.name;
                notifyOnline();
            });
        } else if (msg instanceof MsgNotifyConnect) {

        } else if (msg instanceof MsgNotifyDisconnect) {

        } else if (msg instanceof MsgHDHandshake) { // 转为MsgHandshake处理
            // Re-dispatched as an MsgHandshake with the same tag, so both handshake types share
            // the tag, cache and registration steps.
            MsgHDHandshake msgHDShakehand = (MsgHDHandshake) msg;
            MsgHandshake ms = new MsgHandshake();
            ms.tag = msgHDShakehand.tag;
            onUnhandledMessage(client, from, ms);
        } else {// 需要客户端自定义解析的消息
            // Unknown messages go to the register listener first. A non-null ServerInfo marks the
            // client online and ends handling; otherwise the message reaches the superclass
            // handler on the main thread.
            runOnUiThread(() -> {
                OnClientRegisterListener clientRegister = this.clientRegister;
                if (clientRegister != null) {
                    OnClientRegisterListener.ServerInfo serverInfo = clientRegister.onDecodeServerInfo(msg);
                    if (serverInfo != null) {
                        serverDeviceId = serverInfo.getServerId();
                        serverName = serverInfo.getServerName();
                        Log.d(TAG, "解码服务器信息成功\nserverId=" + serverDeviceId + "\nserverName=" + serverName);
                        notifyOnline();
                        return;
                    }
                }
                super.onUnhandledMessage(client, from, msg);
            });
        }
    }

    /**
     * 发送消息
     */
    @Override
    public void sendMsgAsync(final List<String> toIps, final Msg msg) {
        // Every outgoing message, including the heartbeat and registration sent by this class,
        // passes through onWillSend, and its return value is what actually gets sent.
        if (interceptMessageListener != null) {
            super.sendMsgAsync(toIps, interceptMessageListener.onWillSend(msg));
        } else {
            super.sendMsgAsync(toIps, msg);
        }
    }

    /**
     * 网络服务断开
     */
    @Override
    public void onDetachMessager() {
        // Losing the message channel only clears the online flag; nothing is rescheduled from
        // here.
        runOnUiThread(this::notifyOffline);
    }

    /**
     * 客户端已被关闭
     */
    @Override
    public void onClientClosed() {
        super.onClientClosed();
        // Each close schedules a new attempt, which reconnectDelayed holds back until ten seconds
        // after the last connectTo call.
        runOnUiThread(this::reconnectDelayed);
    }

    /**
     * 本客户端抛出了异常
     */
    @Override
    public void onClientError(final Throwable error) {
        super.onClientError(error);
        Log.e(TAG, "Socket初始化失败，异常信息：" + throwableToString(error));
        runOnUiThread(() -> {
            OnClientExceptionListener exparser = clientExceptionListener;
            if (exparser != null) {
                exparser.onClientException(error);
            }
        });
    }

    /**
     * 本客户端连接服务端失败
     */
    @Override
    public void onClientConnectFail(final String hostIp, final Throwable error) {
        super.onClientConnectFail(hostIp, error);
        Log.e(TAG, "Socket连接" + hostIp + "失败，异常信息：" + throwableToString(error));
        runOnUiThread(() -> {
            OnClientExceptionListener exparser = clientExceptionListener;
            if (exparser != null) {
                exparser.onClientException(error);
            }
        });
    }

    /**
     * 本机已与服务端断开连接
     */
    @Override
    public void onClientDisconnected(String hostIp, int reason) {
        super.onClientDisconnected(hostIp, reason);
        // 1：心跳包超时
        if (reason == 1) {
            Log.e(TAG, "Socket断开连接，心跳包超时");
            runOnUiThread(() -> {
                OnClientExceptionListener exparser = clientExceptionListener;
                if (exparser != null) {
                    exparser.onClientException(new HeartbeatException("接收心跳包超时"));
                }
            });
        } else {
            Log.i(TAG, "Socket断开连接");
        }
    }

    /**
     * 本机已连接到服务端
     */
    @Override
    public void onClientConnected(String hostIp) {
        super.onClientConnected(hostIp);
        Log.i(TAG, "Socket连接" + hostIp + "成功");
    }

    /**
     * 是否在线
     */
    public boolean isOnline() {
        return online;
    }

    /**
     * onConnected fires only on the offline-to-online transition.
     */
    private void notifyOnline() {
        if (!online) {
            online = true;
            Log.i(TAG, "---------------------上线---------------------");
            OnClientStateListener stateListener = clientStateListener;
            if (stateListener != null) {
                stateListener.onConnected();
            }
        }
    }

    /**
     * Mirrors notifyOnline: onDisconnected fires only when the client was online.
     */
    private void notifyOffline() {
        if (online) {
            online = false;
            Log.i(TAG, "---------------------下线---------------------");
            OnClientStateListener stateListener = clientStateListener;
            if (stateListener != null) {
                stateListener.onDisconnected();
            }
        }
    }

    String getServerDeviceId() {
        return serverDeviceId;
    }

    String getServerName() {
        return serverName;
    }

    /**
     * Removing the pending connectAction first means only the latest call's delay counts.
     * disconnect runs even when no new attempt ends up scheduled.
     */
    private void reconnectDelayed() {
        // 先移除之前发送未执行的任务，覆盖为最近一次的设置
        uiHandler.removeCallbacks(connectAction);
        // 断开之前的连接
        disconnect();
        // 没有网络或设置为禁用，不尝试重连
        if (!enabled || getMyIp() == null) {
            return;
        }
        // 如果验证出错，不尝试重连
        if (socks && Reg.checkEnvironment() != 0) {
            return;
        }
        // 毫秒
        long delay = lastConnectTime + CONNECT_TIMEOUT - System.currentTimeMillis();
        delay = Math.max(0L, delay);
        uiHandler.postDelayed(connectAction, delay);
        Log.i(TAG, String.format("------%.1f秒后再次尝试连接-----", delay / 1000f));
    }

    private void connectTo(String serverIp) {
        // enabled is read again when the task actually runs, not only when it was scheduled.
        if (!enabled) {
            Log.i(TAG, "当前设置为禁用连接");
            return;
        }
        // 未在线或服务器变化时输出日志
        if (!online || !serverIp.equals(getServerIp())) {
            Log.i(TAG, String.format("尝试连接%s，本机已绑定%s", serverIp, getBindingServerIP()));
        }
        // 先取消待执行的任务
        uiHandler.removeCallbacks(connectAction);
        // 执行连接
        connect(serverIp, config.getServerPort());
        // Recorded after connect returns. reconnectDelayed measures its ten-second gap from this
        // time whether or not the connect succeeded.
        lastConnectTime = System.currentTimeMillis();
    }

    /**
     * Returns the address saved in config, which connectAction uses; it is not necessarily the
     * address of a live connection.
     */
    public final String getBindingServerIP() {
        return config.getServerIp();
    }

    public final void bindServer(String serverIp, int serverPort) {
        // An invalid address is only logged, and both config and the connection are left
        // unchanged.
        if (IPv4Util.isIPAddress(serverIp)) {
            config.setServerIp(serverIp).setServerPort(serverPort).save();
            // Resetting to 0 makes the delay computed by reconnectDelayed negative, so the new
            // server is tried at once.
            lastConnectTime = 0;
            reconnectDelayed();
        } else {
            Log.e(TAG, "请输入有效的ip");
        }
    }

    public final void unbindServer(boolean disconnectNow) {
        // Clearing the saved IP makes connectAction skip every later attempt. Without
        // disconnectNow, the current connection stays until it closes or an IP change restarts it.
        config.setServerIp(null).save();
        if (disconnectNow) {
            disconnect();
        }
    }

    //===================================================
    //========================与组件开发者交互接口===========
    //===================================================

    /**
     * 监听网络状态
     */
    public interface OnNetworkStateListener {
        void onLocalIpChanged(String newIp);
    }

    /**
     * 客户端状态变更回调接口
     */
    interface OnClientStateListener {
        void onConnected();

        void onDisconnected();

        void onReadyToReconnect();
    }

    /**
     * 设置客户端状态读取类
     */
    public void setClientStateListener(OnClientStateListener stateLoader) {
        this.clientStateListener = stateLoader;
    }

    final OnClientExceptionListener getClientExceptionListener() {
        return clientExceptionListener;
    }

    /**
     * 设置客户端异常解析类
     */
    public void setClientExceptionListener(OnClientExceptionListener exparser) {
        this.clientExceptionListener = exparser;
    }

    /**
     * 设置客户端注册信息接口
     */
    public void setClientRegisterListener(OnClientRegisterListener clientRegister) {
        this.clientRegister = clientRegister;
    }

    /**
     * 设置消息拦截器
     */
    public void setInterceptMessageListener(OnInterceptMessageListener interceptMessageListener) {
        this.interceptMessageListener = interceptMessageListener;
    }

    /**
     * 异常转字符串显示
     */
    private static String throwableToString(Throwable throwable) {
        // Returns the text "null" for a null throwable, and otherwise the full printed stack trace
        // for the logs.
        if (throwable == null) {
            return "null";
        }
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        return stringWriter.toString();
    }
}
