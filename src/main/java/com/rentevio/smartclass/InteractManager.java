/*
 * Wraps the remote-control service that Config holds in one shared instance. That instance starts
 * and stops the service, connects to a server, pushes screen or camera streams to the server,
 * devices, groups or everyone, and plays incoming media streams onto Surfaces. Most public calls
 * read Config.getRemoteControl() each time and return null or do nothing while no remote control
 * exists. startService must come first, because its connection callback attaches clientState, the
 * exception listener, mediaStreamManager and extEventHandler to the remote control. One field each
 * holds the screen stream and the camera stream, so at most one of each runs at a time, and going
 * offline stops both.
 */
package com.rentevio.smartclass;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.projection.MediaProjection;
import android.os.Looper;
import android.view.Surface;

import com.rentevio.media.ScreenRecorder;
import com.rentevio.net.msg.DataFlow;
import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.EventHandler;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.core.OnClientExceptionListener;
import com.rentevio.smartclass.core.OnClientStateListener;
import com.rentevio.smartclass.media.IMediaInfo;
import com.rentevio.smartclass.media.LivePlayer;
import com.rentevio.smartclass.media.MediaEventHandler;
import com.rentevio.smartclass.media.OnMediaPlayerListener;
import com.rentevio.smartclass.media.OnMediaStreamListener;
import com.rentevio.smartclass.miracast.CameraStream;
import com.rentevio.smartclass.miracast.MiracastEventHandler;
import com.rentevio.smartclass.miracast.OnMiracastListener;
import com.rentevio.smartclass.miracast.ScreenStream;
import com.rentevio.smartclass.msg2.MsgNotifyConnect;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * SDK公共类
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class InteractManager {
    private static final String TAG = "InteractManager";

    /**
     * 客户端状态监听器
     */
    public interface ClientStateListener {
        /**
         * Called from ClientState.online, and also at once from addClientStateListener when the
         * client is already online at the moment of registration.
         */
        void onClientConnected(String serverIP, String serverDeviceId);

        /**
         * Receives the server IP that was cached at the last online event, because offline does
         * not read it again from the remote control.
         */
        void onClientDisconnected(String serverIP);
    }

    /**
     * 客户端异常监听器
     */
    public interface ClientExceptionListener extends OnClientExceptionListener {
    }

    /**
     * 广播屏幕流监听器
     */
    public interface MiracastStateListener {
        /**
         * Fired by startMiracast only after screenStream.start has been called, and never when a
         * start request was ignored.
         */
        void onMiracastStarted();

        /**
         * Fired by stopMiracast only when a stream was actually running; stopping an idle manager
         * fires nothing.
         */
        void onMiracastStoped();
    }

    /**
     * 拉取广播屏幕流监听器
     */
    interface OnPullLiveStateListener extends OnMiracastListener {
    }

    // Notified by both startCameraLive variants after the stream has started, and by
    // stopCameraLive only when a camera stream existed.
    public interface CameraLiveStateListener {
        void onCameraLiveStarted();

        void onCameraLiveStoped();
    }

    /**
     * 推送广播框屏幕尺寸
     */
    public enum OutputVideoSize {
        /**
         * overrideDefaultMiracastConfig maps MAX_1920x1080 to Standard_1080P and MAX_1280x720 to
         * Standard_720P; this value and any other value, null included, fall through to
         * Ext_1024x576.
         */
        MAX_1024x576,
        MAX_1280x720,
        MAX_1920x1080,
    }

    /**
     * 服务启动监听
     */
    public interface ServiceStateListener {
        /**
         * Invoked from the service connection callback after all handlers and listeners are
         * attached, so the manager is fully usable inside this callback.
         */
        void onServiceStarted(InteractManager manager);

        /**
         * Invoked when the service disconnects; the disconnect cause reported to the connection
         * callback is not passed on.
         */
        void onServiceStoped(InteractManager manager);
    }

    // One listener object is given both to LivePlayer as its EventListener and to MediaPlayer for
    // start, stop and size notifications.
    public interface MediaPlayerEventListener extends LivePlayer.EventListener {
        /**
         * 开始播放流
         *
         * @param mediaInfo 媒体流
         */
        void onMediaPlayStarted(IMediaInfo mediaInfo);

        /**
         * 停止播放流
         *
         * @param streamEnded 流是否已结束
         */
        void onMediaPlayStoped(boolean streamEnded);
    }


    // Created lazily by getInstance and never reset, so every caller shares one manager and its
    // stream and listener state.
    private static InteractManager manager;

    private InteractManager() {
    }

    // Double-checked: the outer null test skips the lock once the instance exists, and the inner
    // test under the class lock stops two racing threads from each creating an instance.
    public static InteractManager getInstance() {
        if (manager == null) {
            synchronized (InteractManager.class) {
                if (manager == null) {
                    manager = new InteractManager();
                }
            }
        }
        return manager;
    }

    // Throws RuntimeException on any thread other than the main one; every stream start and stop
    // and every player start, stop and volume call goes through this check.
    private static void assertRunOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("请在UI线程中调用此方法");
        }
    }

    // Set by startService; being weak, it does not keep the Context alive, and once the Context is
    // collected the stream-start methods do nothing.
    private WeakReference<Context> wContext;

    // Returns null before startService has run or after the Context has been collected.
    private Context getContext() {
        return wContext != null ? wContext.get() : null;
    }

    /**
     * 获取远程控制
     */
    public IRemoteControl getRemoteControl() {
        // Returns null until a remote control exists, so callers must null-check the result.
        return Config.getRemoteControl();
    }

    // Each of these getters returns null when the service is not running, rather than a cached
    // value.
    public String getServerIp() {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            return remoteControl.getServerIp();
        } else {
            return null;
        }
    }

    public String getServerDeviceId() {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            return remoteControl.getServerDeviceId();
        } else {
            return null;
        }
    }

    public String getClientDeviceId() {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            return remoteControl.getClientDeviceId();
        } else {
            return null;
        }
    }

    // Ignored while the service is not running; the id is not stored here to be applied later.
    public void setClientDeviceId(String deviceId) {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            remoteControl.setClientDeviceId(deviceId);
        }
    }

    public String getClientGroupId() {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            return remoteControl.getUser().getGroupId();
        } else {
            return null;
        }
    }

    // Writes into the remote control's user object; it is lost if called before startService
    // connects.
    public void setClientGroupId(String groupId) {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            remoteControl.getUser().setGroupId(groupId);
        }
    }

    /**
     * 服务是否已经启动
     */
    public boolean isServiceActivated() {
        // Active means only that Config holds a remote control, not that the client is online;
        // isConnected checks that.
        IRemoteControl remoteControl = Config.getRemoteControl();
        return remoteControl != null;
    }

    /**
     * 启动服务
     *
     * @param context     上下文
     * @param storageDir  文件存储目录
     * @param clientType  客户端类型
     * @param srvListener 服务启动监听
     */
    public synchronized void startService(Context context, File storageDir, String clientType, ServiceStateListener srvListener) {
        // Once a remote control exists, a second call returns at once, so the new storageDir,
        // clientType and srvListener are not used.
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            return; // Already started
        }
        // Config always receives ClientType.Custom; the caller's clientType string is applied
        // afterwards through rc.setClientType.
        Config.init(context, storageDir, Config.ClientType.Custom, new Config.ServiceConnection() {
            @Override
            public void onServiceConnected(IRemoteControl rc) {
                rc.setClientType(clientType);
                // This may be null if setClientExceptionListener has not been called yet; a later
                // call to that method pushes the listener to the running remote control.
                rc.setOnClientExceptionListener(clientExceptionListener);
                rc.addOnClientStateListener(clientState);
                final MediaEventHandler mediaEh = rc.findEventHandler(MediaEventHandler.class);
                // mediaStreamManager is set both as the primary listener and as an added listener,
                // so its onUseDefaultMediaPlayer answer and its stream open and close callbacks
                // reach the handler.
                mediaEh.setPrimaryMediaStreamListener(mediaStreamManager);
                mediaEh.addOnMediaStreamListener(mediaStreamManager);
                MiracastEventHandler.setToolsEnabled(false);
                // Registered so that connect notifications can restore the state of a running
                // screen stream (see extEventHandler).
                rc.registerEventHandler(extEventHandler);
                // Comes last, so the app's callback sees a remote control that is already fully
                // wired.
                srvListener.onServiceStarted(InteractManager.this);
            }

            @Override
            public void onServiceDisconnected(int cause) {
                srvListener.onServiceStoped(InteractManager.this);
            }
        });
        // Stored after Config.init; the connection callback does not read the context, so this
        // order does not affect it.
        wContext = new WeakReference<>(context);
    }

    /**
     * 停止服务
     */
    public synchronized void stopService(Context context) {
        // Leaves wContext and any running streams untouched; only Config is told to shut down.
        Config.uninit(context, false);
    }

    /**
     * 是否已连接
     */
    public boolean isConnected() {
        IRemoteControl remoteControl = Config.getRemoteControl();
        // True only when the service exists and the remote control reports being online.
        return remoteControl != null && remoteControl.isOnline();
    }

    /**
     * 连接服务器
     */
    public void connect(String serverIP, int port) {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            // Does nothing while the service is not running; the connection result arrives later
            // through ClientStateListener.
            remoteControl.connectFromUser(serverIP, port);
        }
    }

    public void disconnect() {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            remoteControl.disconnect();
        }
    }

    public String getLastServerAddress() {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            return remoteControl.getLastServerAddress();
        } else {
            return null;
        }
    }

    public void clearServerAddressHistory() {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            remoteControl.clearServerAddressHistory();
        }
    }

    // A single instance, attached to the remote control in startService and kept across service
    // restarts, so registered listeners carry over.
    private final ClientState clientState = new ClientState();

    // Caches the server address on each online event and forwards online and offline events to the
    // app's ClientStateListeners.
    private static class ClientState implements OnClientStateListener {

        private String serverIp;
        private String serverDeviceId;

        /**
         * Synchronized so that adds and removes from different threads do not corrupt the list;
         * addListener keeps out duplicates.
         */
        private List<ClientStateListener> clientStateListeners
                = Collections.synchronizedList(new LinkedList<>());

        /**
         * A listener that is already registered is ignored and gets no second connect event; a new
         * one is told at once when the client is already online, so late registrants still learn
         * the current server.
         */
        private void addListener(ClientStateListener listener) {
            if (!clientStateListeners.contains(listener)) {
                clientStateListeners.add(listener);
                IRemoteControl remoteControl = Config.getRemoteControl();
                if (remoteControl != null && remoteControl.isOnline()) {
                    listener.onClientConnected(
                            remoteControl.getServerIp(),
                            remoteControl.getServerDeviceId());
                }
            }
        }

        private void removeListener(ClientStateListener listener) {
            clientStateListeners.remove(listener);
        }

        @Override
        public void online(IRemoteControl rc) {
            // Cached because offline reports the IP of the last connection.
            serverIp = rc.getServerIp();
            serverDeviceId = rc.getServerDeviceId();
            for (ClientStateListener listener : clientStateListeners) {
                listener.onClientConnected(serverIp, serverDeviceId);
            }
        }

        @Override
        public void offline(IRemoteControl rc) {
            // Both stream stops run before the listeners are told; they assert the main thread, so
            // offline must arrive on the main thread or stopMiracast throws before any listener is
            // notified.
            InteractManager.getInstance().stopMiracast();
            InteractManager.getInstance().stopCameraLive();
            for (ClientStateListener listener : clientStateListeners) {
                listener.onClientDisconnected(serverIp);
            }
        }
    }

    public void addClientStateListener(ClientStateListener listener) {
        clientState.addListener(listener);
    }

    public void removeClientStateListener(ClientStateListener listener) {
        clientState.removeListener(listener);
    }

    private ClientExceptionListener clientExceptionListener;

    // Kept for the next startService and, when the service is running, also applied to the live
    // remote control at once.
    public void setClientExceptionListener(ClientExceptionListener listener) {
        clientExceptionListener = listener;
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            remoteControl.setOnClientExceptionListener(listener);
        }
    }

    // Static, because it only sets a flag on MiracastEventHandler and needs no running service.
    public static void setAllowAudioPlaybackCapture(boolean allowAudioPlaybackCapture) {
        MiracastEventHandler.setAllowAudioPlaybackCapture(allowAudioPlaybackCapture);
    }

    // Non-null exactly while a screen push is running; startMiracast and stopMiracast set and
    // clear it.
    private ScreenStream screenStream;

    public boolean isMiracastActivated() {
        return screenStream != null;
    }

    // Asks the remote control for a MediaProjection; the callback builds a ToServer DataFlow from
    // the current client device id, with no targets, and starts the push.
    public void startMiracastToServer() {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            remoteControl.requestMediaProjection((rc, mp) -> {
                String from = rc.getClientDeviceId();
                DataFlow flow = new DataFlow(from, DataFlow.Policy.ToServer, null);
                startMiracast(rc, mp, flow);
            });
        }
    }

    // The deviceIds become the ToTarget list; a call with no arguments passes an empty array.
    public void startMiracastToDevices(String... deviceIds) {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            remoteControl.requestMediaProjection((rc, mp) -> {
                String from = rc.getClientDeviceId();
                DataFlow flow = new DataFlow(from, DataFlow.Policy.ToTarget, deviceIds);
                startMiracast(rc, mp, flow);
            });
        }
    }

    /**
     * 传送屏幕到指定组和设备
     *
     * @param groupIds  组ids
     * @param deviceIds 设备在组中的ids
     */
    public void startMiracastToGroups(String[] groupIds, String[] deviceIds) {
        // groupIds and deviceIds are given to DataFlow side by side under the ToGroup policy.
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            remoteControl.requestMediaProjection((rc, mp) -> {
                String from = rc.getClientDeviceId();
                DataFlow flow = new DataFlow(from, DataFlow.Policy.ToGroup, groupIds, deviceIds);
                startMiracast(rc, mp, flow);
            });
        }
    }

    /**
     * 发送屏幕给所有设备
     *
     * @param blackListDeviceIds 要屏蔽的（不接收）设备
     */
    public void startMiracastToAll(String[] blackListDeviceIds) {
        // The array is passed as the second list of a ToAll DataFlow, the devices that are to be
        // skipped; the group list is null.
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            remoteControl.requestMediaProjection((rc, mp) -> {
                String from = rc.getClientDeviceId();
                DataFlow flow = new DataFlow(from, DataFlow.Policy.ToAll, null, blackListDeviceIds);
                startMiracast(rc, mp, flow);
            });
        }
    }

    // Runs from the projection callback and must be on the main thread. When a stream already runs
    // or the Context is gone, the request is ignored and the projection is not used. Without an
    // override, the default 1080P overload is used; with one, its size, frame rate and bit rate
    // are passed, for example MAX_1280x720 gives Standard_720P.
    private void startMiracast(IRemoteControl rc, MediaProjection mp, DataFlow dataFlow) {
        assertRunOnMainThread();
        final Context context = getContext();
        // Set before start is called, so isMiracastActivated is already true while the stream
        // starts.
        if (screenStream == null && context != null) {
            screenStream = new ScreenStream(context, rc, dataFlow);
            final int frameRate;
            final int bitRate;
            final ScreenRecorder.VideoSize videoSize;
            if (miracastParams != null) {
                videoSize = miracastParams.videoSize;
                frameRate = miracastParams.frameRate;
                bitRate = miracastParams.bitRate;
                screenStream.start(mp, videoSize, frameRate, bitRate, true);
            } else {
                videoSize = ScreenRecorder.VideoSize.Standard_1080P;
                screenStream.start(mp, videoSize, true);
            }
            notifyMiracastStarted();
        }
    }

    // Reads the field into a local, stops that stream, clears the field, notifies the listener and
    // then drops any override, so the next push falls back to the 1080P default unless
    // overrideDefaultMiracastConfig is called again.
    public void stopMiracast() {
        assertRunOnMainThread();
        ScreenStream stream = screenStream;
        if (stream != null) {
            stream.stop();
            screenStream = null;
            notifyMiracastStoped();
            resetMiracastConfig();
        }
    }

    private void resetMiracastConfig(){
        miracastParams = null;
    }

    // Holds one override of the screen-push encoder settings; frameRate and bitRate are passed
    // through without checks.
    private static class ScreenRecordParams {
        private ScreenRecorder.VideoSize videoSize;
        private int frameRate;
        private int bitRate;
    }

    private ScreenRecordParams miracastParams;

    /**
     * 覆盖默认的广播屏幕参数
     */
    public void overrideDefaultMiracastConfig(OutputVideoSize size, int frameRate, int bitRate) {
        // The mapping accepts any size, null included: for example MAX_1920x1080 gives
        // Standard_1080P and null gives Ext_1024x576. The override applies only to pushes started
        // before the next stopMiracast, which clears it.
        ScreenRecordParams params = new ScreenRecordParams();
        if (size == OutputVideoSize.MAX_1920x1080) {
            params.videoSize = ScreenRecorder.VideoSize.Standard_1080P;
        } else if (size == OutputVideoSize.MAX_1280x720) {
            params.videoSize = ScreenRecorder.VideoSize.Standard_720P;
        } else {
            params.videoSize = ScreenRecorder.VideoSize.Ext_1024x576;
        }
        params.frameRate = frameRate;
        params.bitRate = bitRate;
        miracastParams = params;
    }

    private MiracastStateListener miracastStateListener;

    // Only one listener is kept; a new call replaces the old one, and null turns notifications
    // off.
    public void setMiracastStateListener(MiracastStateListener listener) {
        miracastStateListener = listener;
    }

    private void notifyMiracastStarted() {
        // The field is copied to a local so the null check and the call see the same listener even
        // if it is replaced in between.
        MiracastStateListener listener = miracastStateListener;
        if (listener != null) {
            listener.onMiracastStarted();
        }
    }

    private void notifyMiracastStoped() {
        MiracastStateListener listener = miracastStateListener;
        if (listener != null) {
            listener.onMiracastStoped();
        }
    }

    // Non-null while a camera push is running; it holds the Camera that the start methods return.
    private CameraStream cameraStream;
    // Set only by the SurfaceTexture start path, which created it, so stopCameraLive releases only
    // surfaces this manager made and never one the caller passed in.
    private Surface surface;

    public boolean isCameraLiveActivated() {
        return cameraStream != null;
    }

    // Returns null when the service is not running, when a camera push is already active, or when
    // the Context is gone; otherwise it returns the stream's Camera.
    public Camera startCameraLiveToServer(SurfaceTexture surfaceTexture, int width, int height) {
        final Camera camera;
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            String from = remoteControl.getClientDeviceId();
            DataFlow flow = new DataFlow(from, DataFlow.Policy.ToServer, null);
            camera = startCameraLive(surfaceTexture, width, height, remoteControl, flow);
        } else {
            camera = null;
        }
        return camera;
    }

    // The varargs deviceIds become the ToTarget list; in every other way this matches
    // startCameraLiveToServer.
    public Camera startCameraLiveToDevices(SurfaceTexture surfaceTexture, int width, int height, String... deviceIds) {
        final Camera camera;
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            String from = remoteControl.getClientDeviceId();
            DataFlow flow = new DataFlow(from, DataFlow.Policy.ToTarget, deviceIds);
            camera = startCameraLive(surfaceTexture, width, height, remoteControl, flow);
        } else {
            camera = null;
        }
        return camera;
    }

    public Camera startCameraLiveToGroups(SurfaceTexture surfaceTexture, int width, int height, String[] groupIds, String[] deviceIds) {
        final Camera camera;
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            String from = remoteControl.getClientDeviceId();
            DataFlow flow = new DataFlow(from, DataFlow.Policy.ToGroup, groupIds, deviceIds);
            camera = startCameraLive(surfaceTexture, width, height, remoteControl, flow);
        } else {
            camera = null;
        }
        return camera;
    }

    public Camera startCameraLiveToAll(SurfaceTexture surfaceTexture, int width, int height, String[] blackListDeviceIds) {
        final Camera camera;
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            String from = remoteControl.getClientDeviceId();
            DataFlow flow = new DataFlow(from, DataFlow.Policy.ToAll, null, blackListDeviceIds);
            camera = startCameraLive(surfaceTexture, width, height, remoteControl, flow);
        } else {
            camera = null;
        }
        return camera;
    }

    // Wraps the caller's SurfaceTexture in a new Surface that the manager owns and later releases
    // in stopCameraLive.
    private Camera startCameraLive(SurfaceTexture surfaceTexture, int width, int height, IRemoteControl rc, DataFlow dataFlow) {
        assertRunOnMainThread();
        final Context context = getContext();
        final Camera camera;
        if (cameraStream == null && context != null) {
            // Created only after the active-stream check passes, so a rejected second start does
            // not overwrite the surface of the running stream.
            surface = new Surface(surfaceTexture);
            cameraStream = new CameraStream(context, rc, dataFlow);
            cameraStream.start(surface, width, height);
            camera = cameraStream.getCamera();
            notifyCameraLiveStarted();
        } else {
            camera = null;
        }
        return camera;
    }

    // The caller keeps ownership of this Surface; it is not stored in the surface field, so
    // stopCameraLive will not release it.
    public Camera startCameraLiveToServer(Surface surface, int width, int height) {
        final Camera camera;
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            String from = remoteControl.getClientDeviceId();
            DataFlow flow = new DataFlow(from, DataFlow.Policy.ToServer, null);
            camera = startCameraLive(surface, width, height, remoteControl, flow);
        } else {
            camera = null;
        }
        return camera;
    }

    public Camera startCameraLiveToDevices(Surface surface, int width, int height, String... deviceIds) {
        final Camera camera;
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            String from = remoteControl.getClientDeviceId();
            DataFlow flow = new DataFlow(from, DataFlow.Policy.ToTarget, deviceIds);
            camera = startCameraLive(surface, width, height, remoteControl, flow);
        } else {
            camera = null;
        }
        return camera;
    }

    public Camera startCameraLiveToGroups(Surface surface, int width, int height, String[] groupIds, String[] deviceIds) {
        final Camera camera;
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            String from = remoteControl.getClientDeviceId();
            DataFlow flow = new DataFlow(from, DataFlow.Policy.ToGroup, groupIds, deviceIds);
            camera = startCameraLive(surface, width, height, remoteControl, flow);
        } else {
            camera = null;
        }
        return camera;
    }

    // Same checks and notification as the SurfaceTexture path, but it uses the caller's Surface
    // directly.
    private Camera startCameraLive(Surface surface, int width, int height, IRemoteControl rc, DataFlow dataFlow) {
        assertRunOnMainThread();
        final Camera camera;
        final Context context = getContext();
        if (cameraStream == null && context != null) {
            cameraStream = new CameraStream(context, rc, dataFlow);
            cameraStream.start(surface, width, height);
            camera = cameraStream.getCamera();
            notifyCameraLiveStarted();
        } else {
            camera = null;
        }
        return camera;
    }

    // Must run on the main thread. The owned surface is released even when no stream was running,
    // so a leftover surface is still freed.
    public void stopCameraLive() {
        assertRunOnMainThread();
        CameraStream stream = cameraStream;
        if (stream != null) {
            stream.stop();
            cameraStream = null;
            notifyCameraLiveStoped();
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    private CameraLiveStateListener cameraLiveStateListener;

    public void setCameraLiveStateListener(CameraLiveStateListener listener) {
        cameraLiveStateListener = listener;
    }

    private void notifyCameraLiveStarted() {
        CameraLiveStateListener listener = cameraLiveStateListener;
        if (listener != null) {
            listener.onCameraLiveStarted();
        }
    }

    private void notifyCameraLiveStoped() {
        CameraLiveStateListener listener = cameraLiveStateListener;
        if (listener != null) {
            listener.onCameraLiveStoped();
        }
    }

    // When a MsgNotifyConnect arrives, the restore of the screen stream's media state for the
    // message's class type, device and group is posted to runOnUiThread. It always returns false.
    private final EventHandler extEventHandler = new EventHandler() {

        @Override
        public boolean onHandleMessage(Context context, IRemoteControl rc, Msg msg) {
            if (msg instanceof MsgNotifyConnect) { // 收到连接通知，恢复客户端媒体状态
                MsgNotifyConnect msgNotifyConnect = (MsgNotifyConnect) msg;
                runOnUiThread(() -> {
                    // screenStream is read inside the posted block, so a stream stopped before the
                    // block runs is skipped.
                    if (screenStream != null) {
                        screenStream.restoreClientMediaState(
                                msgNotifyConnect.classType,
                                msgNotifyConnect.devId,
                                msgNotifyConnect.groupId);
                    }
                });
            }
            return false;
        }
    };

    // A non-null listener makes onUseDefaultMediaPlayer return false; setting it back to null
    // turns the default player on again.
    public void setMediaStreamListener(MediaStreamListener streamListener) {
        mediaStreamManager.streamListener = streamListener;
    }

    public void startPlay(String streamUrl, Surface surface, MediaPlayerEventListener listener) {
        mediaStreamManager.startPlay(streamUrl, surface, listener);
    }

    public void stopPlay(String streamUrl) {
        mediaStreamManager.stopPlay(streamUrl);
    }

    public void setMediaMute(String streamUrl, boolean mute) {
        // Mute maps to volume 0 and unmute to 1, so any other volume set earlier is not restored.
        mediaStreamManager.setVolume(streamUrl, mute ? 0.f : 1.f);
    }

    // One instance, attached to the MediaEventHandler in startService; it keeps the players that
    // were opened through startPlay.
    private final MediaStreamManager mediaStreamManager = new MediaStreamManager();

    // Keeps one MediaPlayer per stream URL and forwards stream open and close events to the app's
    // MediaStreamListener.
    private static class MediaStreamManager implements OnMediaStreamListener {

        private MediaStreamListener streamListener;
        /**
         * A plain HashMap keyed by stream URL; every access goes through a main-thread check, so
         * stream-close callbacks must also arrive on the main thread.
         */
        private final HashMap<String, MediaPlayer> players = new HashMap<>();

        private void startPlay(String source, Surface surface, MediaPlayerEventListener listener) {
            assertRunOnMainThread();
            // A second startPlay for the same URL is ignored, and its surface and listener are
            // dropped.
            if (players.get(source) == null) {
                MediaPlayer player = new MediaPlayer(source, surface, listener);
                player.start();
                // The player is stored even when start() stopped it at once because no media info
                // was found, so a retry for that URL needs stopPlay first.
                players.put(source, player);
            }
        }

        /**
         * Does nothing for URLs that have no player.
         */
        private void setVolume(String source, float volume) {
            assertRunOnMainThread();
            MediaPlayer player = players.get(source);
            if (player != null) {
                player.setVolume(volume);
            }
        }

        /**
         * Stops the player and removes its entry; unknown URLs are ignored.
         */
        private void stopPlay(String source) {
            assertRunOnMainThread();
            MediaPlayer player = players.get(source);
            if (player != null) {
                player.stopPlayback();
                players.remove(source);
            }
        }

        @Override
        public boolean onUseDefaultMediaPlayer() {
            return streamListener == null;
        }

        @Override
        public void onMediaStreamOpened(MediaEventHandler eventHandler, String streamUrl, String streamType) {
            MediaStreamListener listener = streamListener;
            if (listener != null) {
                listener.onMediaStreamStart(streamUrl);
            }
        }

        /**
         * The app is told about the close first; then any player started for the URL is stopped
         * and removed, which fires onMediaPlayStoped.
         */
        @Override
        public void onMediaStreamClosed(MediaEventHandler eventHandler, String streamUrl) {
            MediaStreamListener listener = streamListener;
            if (listener != null) {
                listener.onMediaStreamStop(streamUrl);
            }
            stopPlay(streamUrl);
        }
    }

    public interface MediaStreamListener {
        void onMediaStreamStart(String sourceId);

        void onMediaStreamStop(String sourceId);
    }

    // Connects the MediaEventHandler callbacks for one source to a LivePlayer that decodes onto
    // the given Surface.
    private static class MediaPlayer implements OnMediaPlayerListener {
        private IMediaInfo mediaInfo;
        private String source;
        private Surface surface;
        private MediaPlayerEventListener listener;
        private LivePlayer livePlayer;
        private float volume;

        MediaPlayer(String source, Surface surface, MediaPlayerEventListener listener) {
            this.source = source;
            this.surface = surface;
            this.listener = listener;
            volume = 1.f;
        }

        /**
         * Starts once and only with a non-null surface. It registers this object for the source's
         * frames and sets the stored volume. When the handler has no media info for the source, it
         * stops again at once and reports onMediaPlayStoped. While the service is not running, the
         * LivePlayer is created but nothing is registered.
         */
        private void start() {
            if (livePlayer == null && surface != null) {
                livePlayer = new LivePlayer(surface, listener);
                IRemoteControl remoteControl = Config.getRemoteControl();
                if (remoteControl != null) {
                    MediaEventHandler eventHandler = remoteControl.findEventHandler(MediaEventHandler.class);
                    mediaInfo = eventHandler.getMediaInfo(source);
                    eventHandler.setOnMediaPlayerListener(source, this);
                    eventHandler.setMediaVolume(source, volume);
                    if (mediaInfo == null) {
                        stopPlayback();
                    }
                }
            }
        }

        /**
         * The volume is always stored, so start() can apply it later; it is sent to the handler
         * only while the service is running and the player is active.
         */
        private void setVolume(float volume) {
            this.volume = volume;
            IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null && livePlayer != null) {
                MediaEventHandler eventHandler = remoteControl.findEventHandler(MediaEventHandler.class);
                eventHandler.setMediaVolume(source, volume);
            }
        }

        /**
         * Does nothing unless a LivePlayer exists, so a repeated stop reports only once. It
         * unregisters from the handler, and streamEnded stays true unless the client is still
         * online and the handler still has media info for the source. For example, a close on the
         * server side gives true, while a local stopPlay on a live stream gives false.
         */
        private void stopPlayback() {
            if (livePlayer != null) {
                if (livePlayer.isPlaying()) {
                    livePlayer.stopPlayback();
                }
                livePlayer = null;
                mediaInfo = null;
                IRemoteControl remoteControl = Config.getRemoteControl();
                boolean streamEnded = true;
                if (remoteControl != null) {
                    MediaEventHandler eventHandler = remoteControl.findEventHandler(MediaEventHandler.class);
                    eventHandler.setOnMediaPlayerListener(source, null);

                    // 检查流是否已结束
                    if (remoteControl.isOnline() && eventHandler.getMediaInfo(source) != null) {
                        streamEnded = false;
                    }
                }
                MediaPlayerEventListener listener = this.listener;
                if (listener != null) {
                    listener.onMediaPlayStoped(streamEnded);
                }
            }
        }

        @Override
        public void onVideoConfig(String mimeType, int width, int height, int maxFrameSize, List<byte[]> csds) {
            if (livePlayer != null) {
                MediaPlayerEventListener listener = this.listener;
                if (listener != null) {
                    listener.onMediaPlayStarted(mediaInfo); // 通知IMediaInfo
                    listener.onVideoSizeChanged(width, height);
                }
                livePlayer.start(mimeType, width, height, maxFrameSize);
                for (byte[] csd : csds) {
                    livePlayer.feedBuffer(csd);
                }
            }
        }

        @Override
        public void onVideoFrame(byte[] frame) {
            // A local copy, so a stopPlayback running at the same time cannot null the player
            // between the check and the feed.
            LivePlayer lp = this.livePlayer;
            if (lp != null) {
                lp.feedBuffer(frame);
            }
        }
    }

    // Does nothing while the service is not running, and the handler is not kept for a later
    // startService.
    public void registerEventHandler(EventHandler eventHandler) {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            remoteControl.registerEventHandler(eventHandler);
        }
    }

    // Returns null while the service is not running; setOnPullLiveStateListener relies on that
    // null.
    public <T extends EventHandler> T getEventHandler(Class<T> eventHandlerClass) {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            return remoteControl.findEventHandler(eventHandlerClass);
        } else {
            return null;
        }
    }

    // The listener is lost if this is called before the service is running; it must be set again
    // after startService connects.
    public void setOnPullLiveStateListener(OnPullLiveStateListener listener) {
        MiracastEventHandler eventHandler = getEventHandler(MiracastEventHandler.class);
        if (eventHandler != null) {
            eventHandler.setOnMiracastListener(listener);
        }
    }

}
