/*
 * Singleton controller that starts and stops the classroom connection service and reacts to its
 * connect and disconnect events. startService stores a weak application context and a working
 * directory, then registers the inner ClientState on the IConnection from YK.getConnection() and
 * installs the MediaLiveState broadcast receiver. On connect, ClientState may start the student
 * service through Config, shows the floating tool bars, and relays the server IP to app listeners.
 * On disconnect it tears these down in reverse. Image cropping, image loading and event
 * interception go through the static Event, which uses app-supplied hooks first and built-in
 * defaults otherwise; stopService clears those hooks.
 */
package com.rentevio.smartclass.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.rentevio.ik.compat.IConnection;
import com.rentevio.ik.compat.IMediaLive;
import com.rentevio.ik.compat.OnClientExceptionListener;
import com.rentevio.ik.compat.OnClientStateListener;
import com.rentevio.ik.compat.OnMiracastStateListener;
import com.rentevio.ik.compat.ServerFinder;
import com.rentevio.ik.compat.ServerTest;
import com.rentevio.ik.compat.YK;
import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.controller.basic.ClassEventHandler;
import com.rentevio.smartclass.controller.basic.ShareFileImpl;
import com.rentevio.smartclass.controller.basic.SwitchButtonEventHandler;
import com.rentevio.smartclass.controller.fm.FileViewer;
import com.rentevio.smartclass.controller.utils.ServerSearchDialog;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.core.OnClientRegisterListener;
import com.rentevio.smartclass.msg.MsgHDRegisterInfo;
import com.rentevio.smartclass.msg.MsgHDSessionInfo;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class YKController {
    /**
     * Shared by the whole process; the instance setters write into it, and the nulls written by
     * stopService make it fall back to its defaults.
     */
    private static final Event EVENT = new Event();
    private static final String TAG = "YKController";

    /**
     * These flags are read when a connection is made; startService forces StudentServiceEnabled,
     * RemoteRecorderEnabled and MicroCourseRecorderEnabled to false when YK.isAdmin() is false,
     * overriding any earlier setting.
     */
    public static boolean RemoteRecorderEnabled = true;
    public static boolean RemoteScreenshotEnabled = false;
    public static boolean MicroCourseRecorderEnabled = false;
    public static boolean StudentServiceEnabled = false;
    public static boolean CloseDisplayWhileDisconnect = false;
    public static boolean BroadcastFollowMiracast = false;
    public static boolean MiracastWithoutExtraAction = false;
    public static boolean isPrimary = false;

    public static boolean ConnectionCodeEnabled = false;                // 启用连接码（默认禁用）
    public static int ToolExpandIcon = 0;
    public static int ToolCollapseIcon = 0;

    /**
     * 课堂服务端口
     */
    private static int ScServerPort = 39128;
    /**
     * Session port passed to ServerTest and read by connect() at call time; config() replaces it
     * along with the other two ports.
     */
    private static int EcServerPort = 37373;                                    // 会话端口
    private static int EcQueryPort = 37372;                                     // 探测端口


    /**
     * Called by notifyRemoteDisplayVisibilityChanged with the visibility re-read after any
     * Miracast shutdown.
     */
    public interface OnRemoteDisplayVisibilityChangedListener {
        void onRemoteDisplayVisibilityChanged(boolean visible);
    }

    /**
     * Extends the library listener type, so an instance can be handed straight to
     * IConnection.setOnClientExceptionListener.
     */
    public interface ClientExceptionListener extends OnClientExceptionListener {

    }

    /**
     * Receives the current Config.getRemoteControl(): the available callback when it is non-null,
     * the other one when it is null.
     */
    public interface StudentServiceStateListener {
        void onStudentServiceAvailable(IRemoteControl remoteControl);

        void onStudentServiceNotAvailable();
    }

    /**
     * Unlike the library listener, this receives only the server IP string; on disconnect it is
     * the IP cached at connect time.
     */
    public interface ClientStateListener {
        void onClientConnected(String serverIp);

        void onClientDisconnected(String serverIp);
    }

    /**
     * When set, replaces the default Glide loading in Event.onLoadImage entirely.
     */
    public interface IImageLoder {
        void onLoadImage(ImageView iv, Uri uri, int defaultImg, int failureImg, long dateModified);
    }

    /**
     * When set, each method takes over from the built-in UCrop path in Event; the two start
     * methods return whether a crop was launched.
     */
    public interface IImageCrop {
        boolean onCropImageFromActivity(@NonNull Activity activity, @NonNull Uri uri);

        boolean onCropImageFromFragment(@NonNull Activity activity, @NonNull Fragment fragment, @NonNull Uri uri);

        Uri onCropImageResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Return true to take over the action; Event returns false when no listener is set.
     */
    public interface OnEventListener {
        boolean onInterceptSearchServer(Context context, int type);

        boolean onInterceptTakePhotoData(@NonNull Uri uri);
    }

    public interface MiracastStateListener extends OnMiracastStateListener {
    }

    /**
     * Single implementation of all three hook interfaces, exposed by getEvent(). Each method first
     * forwards to an app-supplied delegate and only uses its own default when the delegate is
     * null.
     */
    public static final class Event implements OnEventListener, IImageCrop, IImageLoder {
        private OnEventListener eventListener;
        private IImageCrop imageCropper;
        private IImageLoder imageLoder;
        /**
         * True only when the UCrop activity class loads; a ClassNotFoundException is printed and
         * leaves it false, so the crop methods then return false.
         */
        private static boolean SupportUCrop = false;

        static {
            try {
                SupportUCrop = Class.forName("com.yalantis.ucrop.UCropActivity") != null;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onInterceptSearchServer(Context context, int type) {
            return eventListener != null && eventListener.onInterceptSearchServer(context, type);
        }

        @Override
        public boolean onInterceptTakePhotoData(@NonNull Uri fileUri) {
            return eventListener != null && eventListener.onInterceptTakePhotoData(fileUri);
        }

        @Override
        public boolean onCropImageFromActivity(@NonNull Activity activity, @NonNull Uri inUri) {
            if (imageCropper != null) {
                Log.i(TAG, "调用外部图片裁剪工具, From activity");
                return imageCropper.onCropImageFromActivity(activity, inUri);
            }
            if (SupportUCrop) {
                Log.i(TAG, "调用UCrop图片裁剪工具, From activity");
                // Output goes to a ".temp" folder under the working directory, or under the app
                // files directory before startService has set one. The nanoTime suffix gives each
                // crop its own file.
                final File root = YKController.getInstance().getWorkingDirectory();
                final File temp = new File(root != null ? root : activity.getFilesDir(), ".temp");
                // If the folder neither exists nor can be created, no crop starts and false is
                // returned.
                if (temp.isDirectory() || temp.mkdirs()) {
                    File outFile = new File(temp, "crop_" + System.nanoTime() + ".jpg");
                    UCrop.Options options = new UCrop.Options();
                    options.setAllowedGestures(1, 1, 1);
                    UCrop.of(inUri, Uri.fromFile(outFile))
                            .withOptions(options)
                            .start(activity);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onCropImageFromFragment(@NonNull Activity activity, @NonNull Fragment fragment, @NonNull Uri inUri) {
            if (imageCropper != null) {
                Log.i(TAG, "调用外部图片裁剪工具, From fragment");
                return imageCropper.onCropImageFromFragment(activity, fragment, inUri);
            }
            if (SupportUCrop) {
                Log.i(TAG, "调用UCrop图片裁剪工具, From fragment");
                final File root = YKController.getInstance().getWorkingDirectory();
                final File temp = new File(root != null ? root : activity.getFilesDir(), ".temp");
                if (temp.isDirectory() || temp.mkdirs()) {
                    File outFile = new File(temp, "crop_" + System.nanoTime() + ".jpg");
                    UCrop.Options options = new UCrop.Options();
                    options.setAllowedGestures(1, 1, 1);
                    UCrop.of(inUri, Uri.fromFile(outFile))
                            .withOptions(options)
                            .start(activity, fragment);
                    return true;
                }
            }
            return false;
        }

        @Override
        public Uri onCropImageResult(int requestCode, int resultCode, Intent data) {
            if (imageCropper != null) {
                return imageCropper.onCropImageResult(requestCode, resultCode, data);
            }
            if (SupportUCrop) {
                if (requestCode == UCrop.REQUEST_CROP) {
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        final Uri resultUri = UCrop.getOutput(data);
                        return resultUri;
                    } else if (resultCode == UCrop.RESULT_ERROR && data != null) {
                        final Throwable cropError = UCrop.getError(data);
                        if (cropError != null) {
                            cropError.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public void onLoadImage(ImageView iv, Uri uri, int defaultImg, int failureImg, long dateModified) {
            if (imageLoder != null) {
                imageLoder.onLoadImage(iv, uri, defaultImg, failureImg, dateModified);
            } else {
                RequestOptions opts = new RequestOptions()
                        .skipMemoryCache(false)
                        .placeholder(defaultImg)
                        .error(failureImg);
                // The modification time becomes part of the cache key, so a file saved again at
                // the same Uri with a newer time is reloaded rather than served from cache. A
                // value of 0 or less adds no signature.
                if (dateModified > 0) {
                    opts = opts.signature(new MediaStoreSignature("", dateModified, 0));
                }
                // 如果是Drawable图片，不缓存在磁盘里
                if (uri.getScheme() != null && "android.resource://".startsWith(uri.getScheme())) {
                    opts = opts.diskCacheStrategy(DiskCacheStrategy.NONE);
                }
                Glide.with(iv.getContext()).load(uri).apply(opts).into(iv);
            }
        }
    }

    /**
     * Receiver that forwards the two Miracast broadcast actions to the listener set by
     * setMiracastStateListener; with no listener, broadcasts are ignored.
     */
    private static class MediaLiveState extends BroadcastReceiver {
        private MiracastStateListener miracastStateListener;
        private boolean installed = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if ("com.rentevio.ik.compat.Action.MiracastOpened".equals(act)) {                // 投屏开启
                if (miracastStateListener != null) {
                    miracastStateListener.onMiracastStarted();
                }
            } else if ("com.rentevio.ik.compat.Action.MiracastClosed".equals(act)) {         // 投屏关闭
                if (miracastStateListener != null) {
                    miracastStateListener.onMiracastStoped();
                }
            }
        }

        /**
         * Registers once per install/uninstall cycle. It needs the context stored by startService,
         * so it is a no-op if called before that.
         */
        void install() {
            Context context = YKController.getInstance().getContext();
            if (installed || context == null) return;
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.rentevio.ik.compat.Action.MiracastOpened");
            filter.addAction("com.rentevio.ik.compat.Action.MiracastClosed");
            context.registerReceiver(this, filter);
            installed = true;
        }

        /**
         * If the weak context has been cleared, this returns without unregistering and the
         * installed flag stays true.
         */
        void uninstall() {
            Context context = YKController.getInstance().getContext();
            if (!installed || context == null) return;
            context.unregisterReceiver(this);
            installed = false;
        }
    }

    /**
     * Library-side state listener registered in startService. It owns per-connection state: the
     * cached server IP, the two tool overlays, whether the server supports student interaction,
     * and the app listener lists.
     */
    private static class ClientState implements OnClientStateListener {
        private String serverIp;
        /**
         * Synchronized list; callbacks iterate over a copy, so a listener may remove itself while
         * being notified.
         */
        private List<ClientStateListener> clientStateListeners = Collections.synchronizedList(new LinkedList<>());
        /**
         * Unlike the client list, this one is not synchronized.
         */
        private final List<StudentServiceStateListener> studentServiceStateListeners = new ArrayList<>(4);
        private MiracastTools miraTools;
        private YK5Tools ykTools;
        private boolean supportStudentInteract;

        /**
         * Duplicates are ignored. A new listener that joins while a connection is already up is
         * told about it at once, so late registrants see the same state as early ones.
         */
        private void addListener(ClientStateListener listener) {
            if (!clientStateListeners.contains(listener)) {
                clientStateListeners.add(listener);
                IConnection conn = YK.getConnection();
                if (conn != null && conn.isConnected()) {
                    listener.onClientConnected(conn.getServerIp());
                }
            }
        }

        private void removeListener(ClientStateListener listener) {
            clientStateListeners.remove(listener);
        }

        @Override
        public void onClientConnected(IConnection conn) {
            serverIp = conn.getServerIp();
            Context context = YKController.getInstance().getContext();
            if (context == null) {
                Log.e(TAG, "context为null");
                return;
            }
            File root = YKController.getInstance().getWorkingDirectory();
            // The student service starts only when the flag is on, a working directory exists and
            // the server supports it. It is not started again if Config already has a remote
            // control.
            if (StudentServiceEnabled && root != null && conn.isSupportStudentInteract()) {
                supportStudentInteract = true;
                if (Config.getRemoteControl() == null) {
                    startStudentService(context, root, serverIp);
                }
            } else if (StudentServiceEnabled) {
                stopStudentService(context);
            }
            // The null checks mean repeated connect callbacks don't create a second set of
            // overlays; the fields are cleared only on disconnect.
            if (miraTools == null) {
                miraTools = new MiracastTools(context);
                miraTools.show();
            }
            // The global tools live as long as the connection too; their classroom buttons need
            // student support.
            if (ykTools == null) {
                ykTools = new YK5Tools(context);
                ykTools.show(supportStudentInteract);
            }

            for (ClientStateListener l : new ArrayList<>(clientStateListeners)) {
                l.onClientConnected(serverIp);
            }
        }

        @Override
        public void onClientDisconnected(IConnection conn) {
            for (ClientStateListener l : new ArrayList<>(clientStateListeners)) {
                l.onClientDisconnected(serverIp);
            }
            if (miraTools != null) {
                miraTools.hide();
                miraTools = null;
            }
            if (ykTools != null) {
                ykTools.hide();
                ykTools = null;
            }
            if (supportStudentInteract) {
                supportStudentInteract = false;
                Context context = YKController.getInstance().getContext();
                if (context != null) {
                    stopStudentService(context);
                }
            }
            // The saved address is cleared only when it matches the server that just dropped;
            // history for another server is left alone.
            String lastAddress = conn.getLastServerAddress();
            if (lastAddress != null && lastAddress.equals(serverIp)) {                  // 清除自动连接的服务器数据
                conn.clearServerAddressHistory();
            }

            // 关闭文件浏览
            FileViewer.closePage();
        }

        /**
         * Each listener gets the remote control state read at the moment of the call, not a cached
         * value.
         */
        private void notifyStudentServiceStateChanged() {
            for (StudentServiceStateListener l : studentServiceStateListeners) {
                notifyStudentServiceStateChanged(l);
            }
        }

        private void notifyStudentServiceStateChanged(StudentServiceStateListener l) {
            if (l != null) {
                IRemoteControl remoteControl = Config.getRemoteControl();
                if (remoteControl != null) {
                    l.onStudentServiceAvailable(remoteControl);
                } else {
                    l.onStudentServiceNotAvailable();
                }
            }
        }

        /**
         * A listener added twice is kept once; a new one gets the current state at once.
         */
        private void addStudentServiceStateListener(StudentServiceStateListener l) {
            if (!studentServiceStateListeners.contains(l)) {
                studentServiceStateListeners.add(l);
                notifyStudentServiceStateChanged(l);
            }
        }

        private void removeStudentServiceStateListener(StudentServiceStateListener l) {
            studentServiceStateListeners.remove(l);
        }

        /**
         * The callback sets up the three event handlers and the register listener before
         * connectFromUser, so they are in place when the classroom connection to serverIp on the
         * classroom port begins. It then refreshes the tools and notifies listeners.
         */
        private void startStudentService(Context context, File root, String serverIp) {
            Config.init(context, root, Config.ClientType.Custom, new Config.ServiceConnection() {
                @Override
                public void onServiceConnected(final IRemoteControl remoteControl) {
                    // 注册课堂事件处理类
                    // 注册分享文件事件处理类
                    remoteControl.registerEventHandler(new ClassEventHandler());
                    remoteControl.registerEventHandler(new SwitchButtonEventHandler());
                    remoteControl.registerEventHandler(new ShareFileImpl());
                    remoteControl.setOnClientRegisterListener(new OnClientRegisterListener() {
                        @Override
                        public Msg onEncodeClientInfo() {
                            MsgHDRegisterInfo info = new MsgHDRegisterInfo();
                            info.userType = MsgHDRegisterInfo.USER_TYPE_TEACHER;
                            info.uniqueId = remoteControl.getClientDeviceId();
                            return info;
                        }

                        @Override
                        public ServerInfo onDecodeServerInfo(Msg msg) {
                            if (msg instanceof MsgHDSessionInfo) {
                                MsgHDSessionInfo info = (MsgHDSessionInfo) msg;
                                return new ServerInfo(String.valueOf(info.sessionId), info.teacherName);
                            }
                            return null;
                        }

                        @Override
                        public void onClientInfoSentCompleted() {

                        }
                    });
                    remoteControl.connectFromUser(serverIp, YKController.getScServerPort());
                    updateTools();
                    notifyStudentServiceStateChanged();
                }

                @Override
                public void onServiceDisconnected(int what) {
                    updateTools();
                    notifyStudentServiceStateChanged();
                }
            });
        }

        private void stopStudentService(Context context) {
            Config.uninit(context, false);
        }


        /**
         * This and the two methods below do nothing while no connection has created the tool bar.
         */
        private void requestGlobalToolsInvisible(boolean invisible) {
            if (ykTools != null) {
                ykTools.requestInvisible(invisible);
            }
        }

        private void requestGlobalToolsCollapse() {
            if (ykTools != null) {
                ykTools.collapse();
            }
        }

        private void updateTools() {
            if (ykTools != null) {
                ykTools.updateState();
            }
        }
    }

    /**
     * 用于管理课堂中内的各种状态
     */
    private final ClientState clientState = new ClientState();
    /**
     * 投屏相关
     */
    private final MediaLiveState mediaLiveState = new MediaLiveState();


    /**
     * Cached result of getRemoteDisplayCls; resolved once per instance.
     */
    private Class<?> displayCls;
    private ClientExceptionListener clientExceptionListener;

    /**
     * Created lazily by getInstance with double-checked locking on the class object.
     */
    private static YKController manager;
    /**
     * Holds the application context weakly; getContext() is null before startService or once the
     * reference is cleared.
     */
    private WeakReference<Context> wContext;
    private File workingDirectory;
    private OnRemoteDisplayVisibilityChangedListener remoteDisplayVisibilityChangedListener;
    private boolean forceMouseMode;

    private YKController() {

    }

    /**
     * Every part of this class, including the nested classes, reaches shared state through this
     * instance.
     */
    public static YKController getInstance() {
        if (manager == null) {
            synchronized (YKController.class) {
                if (manager == null) {
                    manager = new YKController();
                }
            }
        }
        return manager;
    }

    private Context getContext() {
        return wContext != null ? wContext.get() : null;
    }

    /**
     * Null until startService; the crop fallback and the student service check depend on it.
     */
    public File getWorkingDirectory() {
        return workingDirectory;
    }

    /**
     * 获取当前服务器IP
     */
    public String getServerIp() {
        final IConnection conn = YK.getConnection();
        return conn != null ? conn.getServerIp() : null;
    }

    /**
     * 获取当前服务器名
     */
    public String getServerName() {
        final IConnection conn = YK.getConnection();
        return conn != null ? conn.getServerName() : null;
    }

    /**
     * 云课堂服务是否已启动
     */
    public boolean isServiceActivated() {
        // True as soon as a connection object exists, even if no server is connected.
        return YK.getConnection() != null;
    }


    /**
     * Defaults the primary argument to true.
     */
    public void startService(Context context, File rootDir) {
        startService(context, rootDir, true);
    }

    /**
     * 启动云课堂服务
     */
    public synchronized void startService(Context context, File rootDir, boolean isPrimary) {
        context = context.getApplicationContext();
        wContext = new WeakReference<>(context);
        workingDirectory = rootDir;

        YK.init(context, isPrimary);

        // 创建文件浏览根目录
        FileViewer.createDocumentRootDir(context, rootDir);

        final IConnection conn = YK.getConnection();
        // 设置客户端异常监听器
        conn.setOnClientExceptionListener(clientExceptionListener);
        // 添加客户端状态监听器
        conn.addOnClientStateListener(clientState);

        // Runs after YK.init, so the flags reflect the admin check of the started service.
        if (!YK.isAdmin()) {                        // 非管理员不启用学生服务和录制
            StudentServiceEnabled = false;
            RemoteRecorderEnabled = false;
            MicroCourseRecorderEnabled = false;
        }

        // 注册投屏状态广播接收器
        mediaLiveState.install();
    }

    /**
     * The receiver is removed first, while the stored context is still usable. Afterwards all
     * hooks are nulled; the client and student-service listener lists are left as they are.
     */
    public synchronized void stopService(Context context) {
        // 注销投屏状态广播接收器
        mediaLiveState.uninstall();

        // 云课堂服务
        YK.uninit(context.getApplicationContext());

        // 清除其它资源
        setOnRemoteDisplayVisibilityChangedListener(null);
        setClientExceptionListener(null);
        setMiracastStateListener(null);
        setEventListener(null);
        setImageCropper(null);
        setImageLoader(null);
    }

    public boolean isConnected() {
        final IConnection conn = YK.getConnection();
        return conn != null && conn.isConnected();
    }

    /**
     * 连接服务器
     *
     * @param serverAddress 服务器地址
     */
    public void connect(String... serverAddress) {
        if (serverAddress.length == 1) {                // 直接连接
            connect(serverAddress[0], getEcServerPort());
        } else {                                        // 探测可用的服务器
            final ServerTest st = new ServerTest(serverAddress, getEcServerPort());
            st.setOnFindServerListener(info -> {
                // The first server found wins. The probe is then stopped and its listener cleared,
                // so later finds can't start a second connection.
                connect(info.ip, info.port);
                st.forceStop(false);
                st.setOnFindServerListener(null);
            });
            st.start();
        }
    }

    /**
     * Does nothing when no connection object exists.
     */
    private void connect(String serverIp, int serverPort) {
        IConnection conn = YK.getConnection();
        if (conn != null) {
            conn.connectFromUser(serverIp);
        }
    }

    /**
     * 断开服务器
     */
    public void disconnect() {
        final IConnection conn = YK.getConnection();
        if (conn != null) {
            conn.disconnectFromUser();
        }
    }


    /**
     * 获取上次连接的服务器地址
     */
    public String getLastServerAddress() {
        final IConnection conn = YK.getConnection();
        return conn != null ? conn.getLastServerAddress() : null;
    }

    /**
     * 清除连接服务器地址历史记录
     */
    public void clearServerAddressHistory() {
        IConnection conn = YK.getConnection();
        if (conn != null) {
            conn.clearServerAddressHistory();
        }
    }


    /**
     * 添加学生服务状态监听器
     */
    public void addStudentServiceStateListener(StudentServiceStateListener l) {
        clientState.addStudentServiceStateListener(l);
    }

    /**
     * 移除学生服务状态监听器
     */
    public void removeStudentServiceStateListener(StudentServiceStateListener l) {
        clientState.removeStudentServiceStateListener(l);
    }

    public void notifyStudentServiceStateChanged() {
        clientState.notifyStudentServiceStateChanged();
    }

    /**
     * 添加客户端状态监听器
     */
    public void addClientStateListener(ClientStateListener l) {
        clientState.addListener(l);
    }

    /**
     * 移除客户端状态监听器
     */
    public void removeClientStateListener(ClientStateListener l) {
        clientState.removeListener(l);
    }

    /**
     * 客户端异常监听器
     */
    public void setClientExceptionListener(ClientExceptionListener l) {
        this.clientExceptionListener = l;
        final IConnection conn = YK.getConnection();
        if (conn != null) {
            conn.setOnClientExceptionListener(l);
        }
    }



    /**
     * 服务器是否支持学生服务
     */
    public final boolean isSupportStudentInteract() {
        return clientState.supportStudentInteract;
    }

    /**
     * 请求设置全局浮动工具条隐藏
     */
    public final void requestGlobalToolsInvisible(boolean invisible) {
        clientState.requestGlobalToolsInvisible(invisible);
    }

    /**
     * 请求设置全局浮动工具条收缩
     */
    public final void requestGlobalToolsCollapse() {
        clientState.requestGlobalToolsCollapse();
    }



    /**
     * Only stored here; package code reads it through isForceMouseMode().
     */
    public final void requestMouseMode(boolean forceMouseMode) {
        this.forceMouseMode = forceMouseMode;
    }

    final boolean isForceMouseMode() {
        return forceMouseMode;
    }

    /**
     * 通知远程显示可见性变化
     *
     * @see MainActivity
     */
    final void notifyRemoteDisplayVisibilityChanged() {
        if (isRemoteDisplayVisible()) {
            // 如果投屏中，则关闭投屏
            final IConnection conn = YK.getConnection();
            if (conn != null) {
                final IMediaLive mediaLive = conn.getMediaLiveStudio();
                if (mediaLive != null && mediaLive.isMiracastActivated()) {
                    mediaLive.stopMiracast();
                }
            }
        }
        // 更新工具条
        clientState.updateTools();
        // 通知远程显示状态监听器
        if (remoteDisplayVisibilityChangedListener != null) {
            remoteDisplayVisibilityChangedListener.onRemoteDisplayVisibilityChanged(isRemoteDisplayVisible());
        }
    }

    /**
     * 设置远程显示监听器
     */
    public void setOnRemoteDisplayVisibilityChangedListener(OnRemoteDisplayVisibilityChangedListener l) {
        this.remoteDisplayVisibilityChangedListener = l;
    }

    /**
     * Scans the app's declared activities and instantiates each class other than MainActivity. A
     * class whose instance is a MainActivity becomes the remote display, and a later match
     * replaces an earlier one. Any exception ends the scan. If nothing matched, MainActivity is
     * used, and the answer is cached. Example: declared activities A (unrelated) and B extends
     * MainActivity give B.
     */
    public Class<?> getRemoteDisplayCls(Context context) {
        if (displayCls == null) {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_ACTIVITIES);
                for (ActivityInfo info : pi.activities) {
                    Class<?> cls = Class.forName(info.name);
                    if (cls != MainActivity.class) {
                        Object obj = cls.newInstance();
                        if (obj instanceof MainActivity) {
                            displayCls = cls;                   // 找到继承MainActivity的类，那这个类就是远程显示的Activity
                            Log.i(TAG, "自定义远程控制页面：" + info.name);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (displayCls == null) {
                displayCls = MainActivity.class;
            }
        }
        return displayCls;
    }

    /**
     * 弹出服务器搜索对话框
     */
    public Dialog showSearchServerDialog(Activity from) {
        ServerSearchDialog dlg = new ServerSearchDialog(from);
        dlg.show();
        return dlg;
    }

    /**
     * 二维码连接服务器
     *
     * @see ServerSearchDialog#connectFromQRCode(Context, String)
     */
    public void connectFromQRCode(Context context, String content) {
        ServerSearchDialog.connectFromQRCode(context, content);
    }

    /**
     * 处理二维码扫描结果
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (ServerSearchDialog.isSupportDefaultQRCodeScanner()) {
            Context context = getContext();
            // 获取解析结果
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null && result.getContents() != null && context != null) {
                connectFromQRCode(context, result.getContents());
            }
        }
    }

    /**
     * 打开无线遥控
     */
    public void openRemoteDisplay(Context context) {
        openRemoteDisplay(context, false);
    }

    /**
     * 打开无线遥控
     *
     * @param disableMainTool 是否禁用主工具浮层
     */
    public void openRemoteDisplay(Context context, boolean disableMainTool) {
        Intent intent = new Intent(context, getRemoteDisplayCls(context));
        intent.putExtra("disable_main_tools", disableMainTool);
        if (!(context instanceof Activity)) {
            intent.addFlags(0
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
            );
        }
        context.startActivity(intent);
    }

    /**
     * 关闭无线遥控
     */
    public void closeRemoteDisplay() {
        MainActivity.finishActivity();
    }

    /**
     * 无线遥控是否显示
     */
    public boolean isRemoteDisplayVisible() {
        return MainActivity.isActivated();
    }

    /**
     * 启动投屏
     */
    public void startMiracast() {
        IConnection conn = YK.getConnection();
        if (conn != null) {
            IMediaLive mediaLive = conn.getMediaLiveStudio();
            if (mediaLive != null && !mediaLive.isMiracastActivated()) {
                mediaLive.startMiracast();
            }
        }
    }

    /**
     * 停止投屏
     */
    public void stopMiracast() {
        IConnection conn = YK.getConnection();
        if (conn != null) {
            IMediaLive mediaLive = conn.getMediaLiveStudio();
            if (mediaLive != null) {
                mediaLive.stopMiracast();
            }
        }
    }

    /**
     * 是否在投屏
     */
    public boolean isMiracastActivated() {
        IConnection conn = YK.getConnection();
        if (conn != null) {
            IMediaLive mediaLive = conn.getMediaLiveStudio();
            if (mediaLive != null) {
                return mediaLive.isMiracastActivated();
            }
        }
        return false;
    }

    /**
     * 设置投屏状态监听器
     */
    public void setMiracastStateListener(MiracastStateListener l) {
        mediaLiveState.miracastStateListener = l;
    }

    public static Event getEvent() {
        return EVENT;
    }

    public void setEventListener(OnEventListener l) {
        EVENT.eventListener = l;
    }

    public void setImageCropper(IImageCrop cropper) {
        EVENT.imageCropper = cropper;
    }

    public void setImageLoader(IImageLoder l) {
        EVENT.imageLoder = l;
    }

    /**
     * 获取课堂服务端口号
     */
    public static int getScServerPort() {
        return ScServerPort;
    }

    public static int getEcServerPort() {
        return EcServerPort;
    }

    public static int getEcQueryPort() {
        return EcQueryPort;
    }

    /**
     * Overwrites all three ports, which later connect calls and student service starts then use.
     * It also builds a ServerFinder with the new session port; that instance is not kept.
     */
    public static void config(int ecServerPort, int ecQueryPort, int scServerPort) {
        EcServerPort = ecServerPort;
        EcQueryPort = ecQueryPort;
        ScServerPort = scServerPort;
        new ServerFinder(EcServerPort);
    }
}
