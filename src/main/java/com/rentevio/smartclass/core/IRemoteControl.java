/*
 * Contract between event handlers and the connection. It covers connecting and disconnecting,
 * addresses, screenshots, message sending, client and server identity, listener registration,
 * media projection and event handler lookup.
 */
package com.rentevio.smartclass.core;

import android.graphics.Rect;

import com.rentevio.net.msg.Msg2;

import java.util.List;

public interface IRemoteControl {
    /**
     * Interface fields are implicitly static and final, so this is a compile-time constant false.
     */
    boolean IgnoreUnimportantNotification = false;

    /**
     * 改变显示名称广播
     */
    String ACTION_DISPLAY_NAME_CHANGED = "com.rentevio.smartclass.core.Action.DisplayNameChanged";
    // 显示名称
    String EXTRA_DISPLAY_NAME = "displayName";

    /**
     * 媒体投影不可用广播
     */
    String ACTION_MEDIA_PROJECTION_UNAVAILABLE = "com.rentevio.smartclass.core.Action.MediaProjectionUnavailable";

    /**
     * EventHandler.sendMsg2 sends only when this returns true.
     */
    boolean isOnline();

    void connectFromQRCode(String ip, int port);

    void connectFromUser(String ip, int port);

    void disconnect();

    void screenshot(int quality, OnScreenshotListener listener);

    void screenshot(Rect clipBounds, OnScreenshotListener listener);

    void screenshotWithoutNavigationBar(int debounceMillis, OnScreenshotListener listener);

    /**
     * Takes a Msg2; plain Msg objects are sent through IRemoteControlCompat instead.
     */
    void sendMsgAsync(Msg2 msg);

    /**
     * 获取最近一次的连接信息
     */
    String getLastServerAddress();

    void clearServerAddressHistory();

    /**
     * 获取本机ip
     *
     * @return 返回null，表示无网络
     */
    String getLocalIp();

    /**
     * 获取服务端ip
     *
     * @return 返回null，表示未知，一般发生在断开连接时
     */
    String getServerIp();

    /**
     * 获取服务端端口
     */
    int getServerPort();

    /**
     * 获取服务器名称
     */
    String getServerName();

    /**
     * 获取服务器设备ID
     */
    String getServerDeviceId();

    String getClientDeviceId();

    void setClientDeviceId(String devId);

    String getClientType();

    void setClientType(String classType);

    /**
     * @return 用户显示的名称
     */
    String getDisplayName();

    /**
     * 设置用户显示的名称
     *
     * @param name 用户显示的名称
     */
    void setDisplayName(String name);

    /**
     * State listeners are added and removed individually, while the interceptor, exception and
     * register listeners are each set through a single setter.
     */
    void addOnClientStateListener(OnClientStateListener listener);

    void removeOnClientStateListener(OnClientStateListener listener);

    void setInterceptMessageListener(OnInterceptMessageListener listener);

    void setOnClientExceptionListener(OnClientExceptionListener listener);

    void setOnClientRegisterListener(OnClientRegisterListener listener);

    void requestMediaProjection(OnMediaProjectionPreparedListener listener);

    void teardownMediaProjection();

    void registerEventHandler(EventHandler eventHandler);

    List<EventHandler> getEventHandlers();

    <T extends EventHandler> T findEventHandler(Class<T> clazz);

    /**
     * 获取已登录的用户
     */
    @Deprecated
    IUser getUser();
}
