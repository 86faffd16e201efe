/*
 * The public surface of a server connection. It covers sending messages, client state and
 * exception listeners, connecting by address or QR code, server and local address details, and
 * access to feature controllers such as file push, media, presentation, screen recording and
 * tools.
 */
package com.rentevio.ik.compat;

import com.rentevio.net.msg.Msg;

public interface IConnection {
    boolean isAndroidPlatform();

    void sendMsgAsync(Msg msg);

    void addOnClientStateListener(OnClientStateListener listener);

    void removeOnClientStateListener(OnClientStateListener listener);

    void setOnClientExceptionListener(OnClientExceptionListener listener);

    boolean isConnected();

    void disconnectFromUser();

    void connectFromUser(String serverAddress);

    IPPTControl getPPTControl();

    IScreenRecord getScreenRecorder();

    IMediaLive getMediaLiveStudio();

    IMediaPlay getMediaPlayer();

    IFilePush getFilePush();

    ITools getRemoteTools();

    void connectFromQRCode(String url);

    String getLocalIp();

    String getServerName();

    String getServerIp();

    String getServerType();

    int getServerPort();

    String getFtpServer();

    String getHttpServer();

    IExtension getExtension();

    boolean isSupportStudentInteract();

    String getLastServerAddress();

    void clearServerAddressHistory();
}
