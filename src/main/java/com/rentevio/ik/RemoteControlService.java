/*
 * Runs the Android side of a remote-control link to a PC or Android server. The service creates
 * one ClientSession per connection. The session uses ServerConnector to open a Connection, wait
 * for MsgServerInfo and log in with MsgClientInfo. Server state messages (brush, spot, glass,
 * drawing board, playlist, media player, recorder) arrive in onClientMessage and are posted as
 * Runnables that update local flags and notify UI listeners through the Controller interface.
 * Three listener classes turn screen- and audio-recorder callbacks into start, data and stop
 * messages. onFirstClientReady and onStopped bracket a session, starting and then tearing down the
 * screen buffer, web server, file manager, home receiver and foreground notification.
 */
package com.rentevio.ik;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.rentevio.ik.media.ScreenBuffer;
import com.rentevio.ik.msg.MsgAudioPlayData;
import com.rentevio.ik.msg.MsgAudioPlayStart;
import com.rentevio.ik.msg.MsgAudioPlayStop;
import com.rentevio.ik.msg.MsgBrush;
import com.rentevio.ik.msg.MsgBrushState;
import com.rentevio.ik.msg.MsgClientInfo;
import com.rentevio.ik.msg.MsgCommon;
import com.rentevio.ik.msg.MsgConfigChanged;
import com.rentevio.ik.msg.MsgCustomApps;
import com.rentevio.ik.msg.MsgDrawingBoard;
import com.rentevio.ik.msg.MsgDrawingBoardState;
import com.rentevio.ik.msg.MsgEditText;
import com.rentevio.ik.msg.MsgForceStopAllMedia;
import com.rentevio.ik.msg.MsgGlass;
import com.rentevio.ik.msg.MsgGlassState;
import com.rentevio.ik.msg.MsgLiveClose;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.rentevio.ik.msg.MsgMediaPlay;
import com.rentevio.ik.msg.MsgMediaPlayInfo;
import com.rentevio.ik.msg.MsgMediaPlayState;
import com.rentevio.ik.msg.MsgMediaPlayer;
import com.rentevio.ik.msg.MsgMediaRecord;
import com.rentevio.ik.msg.MsgMediaRecordState;
import com.rentevio.ik.msg.MsgOpenURL;
import com.rentevio.ik.msg.MsgPCCamera;
import com.rentevio.ik.msg.MsgPPT;
import com.rentevio.ik.msg.MsgServerInfo;
import com.rentevio.ik.msg.MsgSpot;
import com.rentevio.ik.msg.MsgSpotState;
import com.rentevio.ik.msg.MsgVoiceData;
import com.rentevio.ik.msg.MsgVolume;
import com.rentevio.media.AudioRecorder;
import com.rentevio.media.ScreenRecorder;
import com.rentevio.media.SystemAudioRecorder;
import com.remote.net.Connection;
import com.remote.net.ConnectionListener;
import com.remote.net.MessageListener;
import com.remote.net.MessageSender;
import com.remote.net.NetUtils;
import com.remote.net.Peer;
import com.remote.net.RemoteService;
import com.remote.net.msg.MsgBase;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The service itself only overrides createSession, so every connection, projection and media
 * behaviour below lives in the nested classes it builds.
 */
public class RemoteControlService extends RemoteService
{
    /**
     * Owns one connection attempt to one host and port on its own worker thread. connected is set
     * by onMessage on the connection's callback side and polled by run on the worker thread, so
     * these flags are AtomicBooleans. The server fields are volatile because ClientSession getters
     * read them from other threads.
     */
    private static class ServerConnector implements MessageListener, Runnable
    {

        private ClientSession session;                      // 客户端会话
        private Connection serverConnection;              // 到服务器的连接
        private AtomicBoolean started = new AtomicBoolean(false);         // 已启动
        private AtomicBoolean stopRequested = new AtomicBoolean(false); // 请求结束运行
        /**
         * Becomes true only after a MsgServerInfo has been applied; run waits on it before logging
         * in, and stop clears it.
         */
        private AtomicBoolean connected = new AtomicBoolean(false);     // 已收到服务器信息
        private Thread workerThread;       // 工作线程
        // 配置信息
        private String host;               // 服务器地址
        private int port;                  // 服务器监听端口
        private String versionName;        // 客户端的版本
        private int versionCode;           // 客户端的版本ID

        /**
         * Stays "pc" until the server reports its platform; isAndroidClient compares this value
         * with "android".
         */
        private volatile String platform;           // 服务器端的平台
        private volatile String ftpAddress;         // 服务器FTP地址
        private volatile String httpAddress;        // 服务器HTTP地址
        private volatile int screenWidth;           // 服务器屏幕宽度
        private volatile int screenHeight;          // 服务器屏幕高度
        private volatile int maxClients;            // 服务器最多可以连接多少个学生客户端
        /**
         * True only when the server reports version5x and also allows at least one student client,
         * as computed in onMessage.
         */
        private volatile boolean version5x;         // 易课5服务器且支持学生互动
        private volatile String serverName;         // 服务器名称

        /**
         * Reads the app's own version name and code from the package manager for the login
         * message. If the lookup throws, versionName stays null and versionCode stays 0, and the
         * connector is still usable.
         */
        ServerConnector(ClientSession session, String host, int port)
        {
            this.session = session;
            this.host = host;
            this.port = port;
            platform = "pc";

            try
            {
                Context ctx = AppConfig.getContext();
                PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                versionName = info.versionName;
                versionCode = info.versionCode;
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // ---------------------------------------------------------------------------------------

        public void start()
        {
            // Starts the worker thread at most once per instance. stop never resets started, so a
            // stopped connector cannot be restarted; connectToServer builds a new ServerConnector
            // instead.
            if (!started.get())
            {
                started.set(true);
                workerThread = new Thread(this);
                workerThread.start();
            }
        }

        /**
         * Only MsgServerInfo is acted on; any other message or an unparsable buffer (null from
         * fromBytes) is ignored. FTP and HTTP URLs get their host placeholders filled from the
         * session, and a missing URL becomes an empty string rather than null. connected is set
         * after all fields are written, so run sees a complete server description once its wait
         * loop ends.
         */
        @Override
        public void onMessage(String clientName, byte[] buffer, int offset, int length)
        {
            MsgBase msg = MsgBase.fromBytes(buffer, offset, length);
            if (msg != null)
            {
                if (msg instanceof MsgServerInfo)
                {
                    MsgServerInfo smsg = (MsgServerInfo) msg;
                    ftpAddress = (smsg.ftpUrl != null) ? session.replaceHostPlaceholder(smsg.ftpUrl) : "";
                    httpAddress = (smsg.httpUrl != null) ? session.replaceHostPlaceholder(smsg.httpUrl) : "";
                    serverName = smsg.name;
                    screenWidth = smsg.screenWidth;
                    screenHeight = smsg.screenHeight;
                    platform = smsg.platform;
                    maxClients = smsg.maxClients;
                    // Example: a server with version5x true and maxClients 0 gives version5x false
                    // here and logs that student interaction is unsupported. The same server with
                    // maxClients 30 keeps version5x true, which supportsScreenShare requires.
                    version5x = smsg.version5x && (maxClients > 0);
                    connected.set(true);
                    Log.d(getClass().getSimpleName(), new com.a.a.e().a(msg));
                    if (smsg.version5x)
                    {
                        Log.i(getClass().getSimpleName(),
                                maxClients > 0 ? "易课5，最多可连" + maxClients + "个学生" :
                                        "易课5，不支持学生互动");
                    } else
                    {
                        Log.i(getClass().getSimpleName(), "易课3，不支持学生互动");
                    }
                }
            }
        }

        /**
         * Blocks until the worker thread ends. stopRequested is set first so the wait loop in run
         * exits, then the connection is closed and unhooked, then the thread is joined. Only after
         * that is the peer cleared and the session reference dropped. Calling this from the worker
         * thread itself would make join wait forever.
         */
        public void stop()
        {
            if (started.get())
            {
                stopRequested.set(true);

                // serverConnection can still be null if run has not assigned it yet. In that case
                // run notices stopRequested after connecting and closes its own local connection
                // in its else branch.
                if (serverConnection != null)
                {
                    serverConnection.close();
                    serverConnection.setMessageListener(null);
                    serverConnection.setConnectionListener(null);
                    serverConnection = null;
                }

                try
                {
                    // Waits for run to finish so that run cannot call setPeer or send on the
                    // session after it has been cleared below.
                    workerThread.join();
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                workerThread = null;
                // Removes the connection as the session's peer; after this, session is nulled and
                // the connector must not be used again.
                session.clearPeer();
                session = null;

                connected.set(false);
            }
        }

        // ---------------------------------------------------------------------------------------

        @Override
        public void run()
        {
            // 开始连接
            Connection connection = new Connection(host, port);
            // Published before connecting so that stop, running on another thread, can close a
            // connection that is still in progress.
            serverConnection = connection;
            connection.init();
            connection.setMessageListener(this);
            // The session receives connect, disconnect and failure callbacks (onConnectFailed,
            // onClientFailed, onClientDisconnected) from this connection, while server messages go
            // to this connector's onMessage.
            connection.setConnectionListener(session);
            connection.connect();

            // 等待收到服务器信息
            while (!stopRequested.get() && !connected.get())
            {
                try
                {
                    // Polls every 5 ms with no timeout. The loop ends only when a MsgServerInfo
                    // arrives or stop is requested; a server that never answers keeps the thread
                    // here until stop.
                    Thread.sleep(5);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            // 开始登录
            if (!stopRequested.get())
            {
                // The connection becomes the session's peer only after server info is known, so
                // session.send below and later sends go to a server whose screen size and URLs are
                // already set.
                session.setPeer((Peer) connection);

                // 向服务器发送登录信息
                MsgClientInfo clientInfo = new MsgClientInfo();
                clientInfo.mac = NetUtils.getMacAddress();
                clientInfo.platform = "android";
                clientInfo.versionCode = versionCode;
                clientInfo.versionName = versionName;
                clientInfo.admin = AppConfig.isAdmin();
                // Login message: MAC address, fixed platform "android", app version and the admin
                // flag. The null target passed to send is the convention used for every outgoing
                // message in this file.
                session.send(null, clientInfo);
            } else
            {
                // Stop was requested before the server answered. The connection is closed here
                // because stop may have run before serverConnection was assigned and so could not
                // close it.
                connection.close();
                connection.setMessageListener(null);
                connection.setConnectionListener(null);
            }
        }

    }

    /**
     * Forwards system audio captured by SystemAudioRecorder as MsgAudioPlayStart, MsgAudioPlayData
     * and MsgAudioPlayStop through the given sender. startProjection uses it when
     * AppConfig.supportsAudioCapture() is true, and stopProjection stops it.
     */
    private static final class AudioPlaybackListener implements SystemAudioRecorder.Listener
    {

        private final MessageSender sender;
        private SystemAudioRecorder recorder;
        private byte[] buffer;

        AudioPlaybackListener(MessageSender sender)
        {
            this.sender = sender;
            // Each listener owns exactly one recorder, created here with itself as the callback
            // target; start and stop only delegate to it.
            recorder = new SystemAudioRecorder(this);
        }

        public void start()
        {
            recorder.start();
        }

        public void stop()
        {
            recorder.stop();
        }

        @Override
        public void onStopped(SystemAudioRecorder recorder)
        {
            MsgAudioPlayStop msg = new MsgAudioPlayStop();
            sender.send(null, msg);
        }

        @Override
        public void onStarted(SystemAudioRecorder recorder, MediaFormat mf)
        {
            // The start message carries the recorder's sample rate and channel count so the
            // receiver can set up playback before any data arrives.
            MsgAudioPlayStart msg = new MsgAudioPlayStart(recorder.getSampleRate(), recorder.getChannelCount());
            sender.send(null, msg);
        }

        @Override
        public void onData(SystemAudioRecorder recorder, byte[] bytes, int offset, int size, long timeUs, int flags)
        {
            // Reserves the frame size plus 7 bytes for what packFrame writes. The buffer only
            // grows and is reused for every frame, so each call overwrites the bytes handed to the
            // previous message.
            int estimate = size + 7;
            if (buffer == null || buffer.length < estimate)
            {
                buffer = new byte[estimate];
            }
            MsgAudioPlayData msg = new MsgAudioPlayData();
            // packFrame fills buffer from the encoded bytes and returns how many bytes it wrote;
            // only that prefix is attached to the message.
            int skip = recorder.packFrame(bytes, offset, size, buffer);
            msg.setBuffer(buffer, 0, skip);
            sender.send(null, msg);
        }

    }

    /**
     * Relays frames from the shared AudioRecorder singleton. With isLocalPlayer true it sends
     * MsgAudioPlay start, data and stop messages. With false it sends only MsgVoiceData carrying
     * the frame timestamp, used for the microphone track of a recording.
     */
    private static final class AudioRecordRelay implements AudioRecorder.Listener
    {

        private final MessageSender sender;         // 发送者
        /**
         * Chooses the message type in every callback; see the class comment for which messages
         * each mode sends.
         */
        private final boolean isLocalPlayer;        // 是本地播放
        private byte[] buffer;                      // 复用
        /**
         * When true, onData drops frames without sending; ClientSession sets it through
         * resumeSystemRecord and pauseSystemRecord while the recorder stays attached.
         */
        private boolean paused;

        AudioRecordRelay(MessageSender sender, boolean isLocalPlayer)
        {
            this.sender = sender;
            this.isLocalPlayer = isLocalPlayer;
        }

        private void setPaused(boolean paused)
        {
            this.paused = paused;
        }

        public void start()
        {
            // Adding the listener only when it is not already registered makes repeated start
            // calls harmless; stop is guarded the same way.
            if (!AudioRecorder.getInstance().hasListener(this))
            {
                AudioRecorder.getInstance().addListener(this);
            }
        }

        public void stop()
        {
            if (AudioRecorder.getInstance().hasListener(this))
            {
                AudioRecorder.getInstance().removeListener(this);
            }
        }

        @Override
        public void onStopped(AudioRecorder recorder)
        {
            // Only the local-player relay announces start and stop; the voice relay for recordings
            // sends data frames only.
            if (isLocalPlayer)
            {
                MsgAudioPlayStop msg = new MsgAudioPlayStop();
                sender.send(null, msg);
            }
        }

        @Override
        public void onStarted(AudioRecorder recorder, MediaFormat mf)
        {
            if (isLocalPlayer)
            {
                MsgAudioPlayStart msg = new MsgAudioPlayStart(recorder.getSampleRate(), recorder.getChannelCount());
                sender.send(null, msg);
            }
        }

        @Override
        public void onData(AudioRecorder recorder, byte[] bytes, int offset, int size, long timeUs, int flags)
        {
            // While paused, frames are dropped without touching the buffer, so the recording's
            // audio has a gap instead of being queued.
            if (!paused)
            {
                // Same sizing rule as AudioPlaybackListener: frame size plus 7 bytes, grown on
                // demand and reused across frames.
                int estimate = size + 7;
                if (buffer == null || buffer.length < estimate)
                {
                    buffer = new byte[estimate];
                }
                MsgBase msg;
                if (isLocalPlayer)
                {
                    msg = new MsgAudioPlayData();
                } else
                {
                    // Voice data keeps the capture time in microseconds so the receiver can place
                    // it in the recording timeline.
                    msg = new MsgVoiceData(null, timeUs);
                }
                int skip = recorder.packFrame(bytes, offset, size, buffer);
                msg.setBuffer(buffer, 0, skip);
                sender.send(null, msg);
            }
        }

    }

    /**
     * Streams the screen from the ScreenRecorder singleton as MsgLiveOpen, a series of MsgLiveData
     * frames and MsgLiveClose. One instance exists per projection; ClientSession creates it in
     * startProjection and drops it in stopProjection.
     */
    private static final class LiveStreamListener implements ScreenRecorder.Listener
    {

        private final MessageSender sender;
        private byte[] buffer;

        LiveStreamListener(MessageSender sender)
        {
            this.sender = sender;
        }

        public void start(Context ctx, MediaProjection mp)
        {
            // Does nothing if the recorder is already running for this listener, so
            // startProjection cannot start a second capture with the same listener.
            if (!ScreenRecorder.getInstance().isRunning(this))
            {
                // The 720p cap is applied only when AppConfig.use720p is set, and only before
                // start; otherwise the recorder keeps its own limit.
                if (AppConfig.use720p)
                {
                    ScreenRecorder.getInstance().setMaxResolution(ScreenRecorder.Resolution.MAX_720P);
                }
                ScreenRecorder.getInstance().start(ctx, mp, this);
            }
        }

        /**
         * Stops the recorder for this listener, passing the muted flag to ScreenRecorder.stop; a
         * listener that is not running is left alone. stopProjection calls this with true when no
         * stored MediaProjection exists.
         */
        public void setMuted(boolean muted)
        {
            if (ScreenRecorder.getInstance().isRunning(this))
            {
                ScreenRecorder.getInstance().stop(this, muted);
            }
        }

        @Override
        public void onStopped(ScreenRecorder recorder)
        {
            MsgLiveClose msg = new MsgLiveClose();
            sender.send(null, msg);
        }

        @Override
        public void onStarted(ScreenRecorder recorder, MediaFormat mf)
        {
            // The open message describes the stream before any frames: recorder width, height and
            // bitrate plus the codec configuration bytes.
            MsgLiveOpen msg = new MsgLiveOpen();
            msg.width = recorder.getWidth();
            msg.height = recorder.getHeight();
            msg.bitrate = recorder.getBitrate();
            // Frame rate and pixel format are fixed values sent as is, not read from the recorder.
            msg.frameRate = 120;
            msg.pixelFormat = 1;
            msg.setData(recorder.getCodecConfig());
            sender.send(null, msg);
        }

        @Override
        public void onData(ScreenRecorder recorder, byte[] bytes, int offset, int size, long timeUs, int flags)
        {
            // Each data message is tagged with the frame type derived from the codec flags, so the
            // receiver can tell frame kinds apart.
            MsgLiveData msg = new MsgLiveData(null, ScreenRecorder.toFrameType(flags));
            // Reserves 4096 bytes beyond the frame size for what packFrame adds. The buffer only
            // grows and is reused, so each call overwrites the bytes given to the previous
            // message.
            int estimate = size + 4096;
            if (buffer == null || buffer.length < estimate)
            {
                buffer = new byte[estimate];
            }
            int skip = recorder.packFrame(bytes, offset, size, flags, buffer);
            msg.setBuffer(buffer, 0, skip);
            sender.send(null, msg);
        }

    }

    /** 每个连接一个对象 */
    private class ClientSession extends RemoteService.Session implements ConnectionListener, Controller
    {
        private static final String PREF_BRUSH_COLOR = "brush_color";
        private static final String PREF_BRUSH_SIZE = "brush_size";
        private static final String PREF_VOLUME = "volume";
        /**
         * True between onFirstClientReady and onStopped. Most outgoing commands and
         * startScreenShare or startProjection do nothing while it is false.
         */
        private boolean started;
        /**
         * Set by the screen-off broadcast when a projection was running. The screen-on broadcast
         * then restarts sharing and clears it, and startProjection reads it to skip
         * ProjectionHelper on that automatic restart.
         */
        private boolean screenOffPaused;
        /**
         * Receiver for the notification's home action; registered in onFirstClientReady and
         * unregistered in onStopped, so it exists only while started is true.
         */
        private BroadcastReceiver stopReceiver;
        /**
         * Private broadcast action built from the package name; the foreground notification sends
         * it and stopReceiver turns it into a launch of the app.
         */
        private final String homeAction;
        private ServerConnector serverConnector;
        /**
         * When true, connection failures show a toast. setClientServer sets it only for a server
         * the user chose, and connectToServer and onStopped clear it.
         */
        private boolean connectFailed;              // 连接失败
        private final FileManager fileManager;
        /**
         * Registered for the whole session lifetime in the constructor, started and stopped with
         * each client session, and fed every broadcast message through onBroadcast.
         */
        private final ScreenBuffer screenBuffer = new ScreenBuffer();
        /**
         * Non-null exactly while a projection is running; isProjecting is defined by it and
         * startProjection uses it as its re-entry guard.
         */
        private LiveStreamListener liveStreamListener;
        /**
         * Derived from the package name's hash, so the same id is used for every startForeground
         * call in this app.
         */
        private final int notificationId;
        /**
         * Last screen state passed to setScreenOn. The screen-on broadcast restarts sharing only
         * if this is true; onStopped forces it back to true.
         */
        private boolean screenOn;
        /**
         * Captured at construction and refreshed from AppConfig.isAdmin() when a projection stops;
         * startProjection calls ProjectionHelper only while it is true.
         */
        private boolean adminMode = AppConfig.isAdmin();

        // --------------------------------------------
        private boolean recordVoice;                // 录制时启用客户端声音
        private boolean audioMonitoring;
        private boolean brushOpen;
        private int brushColor, brushSize;
        private boolean spotOpen;
        private boolean glassOpen;
        private boolean drawingBoardOpen;
        private boolean recorderStarted;
        /**
         * Only meaningful while recorderStarted is true; isRecorderPaused checks both flags.
         */
        private boolean recorderPaused;
        /**
         * Uptime in milliseconds when the current running stretch began, or 0 while paused or
         * stopped; getRecordElapsed adds time only when it is above 0.
         */
        private long recordStartTime;
        /**
         * Milliseconds recorded in earlier stretches, or the position reported by the server when
         * syncing an ongoing recording.
         */
        private long recordElapsed;
        private boolean mediaPlayerStarted;         // 播放中
        private boolean mediaPlayerPaused;           // 暂停播放
        private boolean mediaPausable;
        private boolean mediaSeekable;
        /**
         * Both in seconds: MsgMediaPlayInfo values are divided by 1000 before being stored here.
         */
        private long mediaPosition, mediaDuration; // 当前播放进度
        private String[] playlist;                  // 播放列表
        /**
         * One-based on this side: received indices are incremented and sent indices are
         * decremented, so the server's slide 0 is slide 1 here.
         */
        private int slideIndex;                     // 当前播放索引
        /**
         * Once set it is never cleared in the shown code, and connectToServer refuses to open any
         * new connection while it is true; shutdown, reboot and onDestroyed set it.
         */
        private boolean connectionClosing;          // 连接关闭中
        /**
         * At most one file streamer exists; startRecordingFile closes the previous one, and
         * MsgMediaPlayer requests are honoured only when their session matches this one.
         */
        private com.rentevio.ik.media.MediaRecorder mediaRecorder;

        // --------------------------------------------
        private MediaStateListener stateListener;
        /**
         * Two server-listener slots: setStartListener fills the first and clearStartListener fills
         * the second. Both receive onStarted and onStopped from the session lifecycle.
         */
        private ServerListener onStartListener, onStopListener; // 服务器监听器
        private RecordListener recordListener;
        private PlaybackListener mediaPlayerListener;
        private BrushListener brushListener;
        private SpotListener spotListener;
        private GlassListener glassListener;
        private DrawingBoardListener drawingBoardListener;
        private ConfigListener configListener;
        private SlideListener playlistListener;
        private ProjectionListener projectionListener;
        private StateListener allStateListener;
        private ForceStopListener forceStopListener;
        private ClientListener clientListener;
        private AppsListener appsListener;
        /**
         * Created lazily and shared by the media player and the recorder; it is released only when
         * neither of them is active.
         */
        private PowerManager.WakeLock wakeLock;
        private com.rentevio.ik.web.WebServer webServer;

        private AudioRecordRelay audioRecordRelay;          // 麦克风录音
        /**
         * Separate from audioRecordRelay: this one carries local playback audio, the other the
         * microphone voice for recordings. Both attach to the same AudioRecorder singleton.
         */
        private AudioRecordRelay audioPlayRelay;            // 本地播放录音
        private AudioPlaybackListener audioPlaybackListener; // 系统播放音频
        /**
         * When set, startScreenShare uses it directly instead of asking for capture permission;
         * stopProjection passes whether it is null to setMuted.
         */
        private MediaProjection mediaProjection;            // 屏幕录制授权
        private int startMode;   // 启动模式，为 1 时自动开始屏幕分享
        /**
         * null means no custom app list; hasCustomApps tests exactly that, and onStopped resets it
         * to null.
         */
        private MsgCustomApps.AppInfo[] customApps;

        /**
         * Loads the brush defaults from resources and overrides them with saved preferences, so a
         * colour or size set in an earlier session survives. It also registers a receiver for
         * shutdown, reboot and screen on and off. That receiver stays registered until
         * onDestroyed, across client sessions.
         */
        ClientSession(Context context)
        {
            super(context);
            final Resources res = RemoteControlService.this.getResources();
            final int color = res.getColor(AppResources.color.brush_default_color);
            final int size = Math.round(res.getDimensionPixelSize(AppResources.dimen.rentevio__brush_default_size));
            // Preference values win over resource defaults; setBrushColor and setBrushSize write
            // these same keys.
            brushColor = AppConfig.getPrefs().getInt(PREF_BRUSH_COLOR, color);
            brushSize = AppConfig.getPrefs().getInt(PREF_BRUSH_SIZE, size);

            // 开启屏幕监听
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SHUTDOWN); // 关机广播
            filter.addAction(Intent.ACTION_REBOOT);     // 重启广播
            filter.addAction(Intent.ACTION_SCREEN_OFF); // 关闭屏幕
            filter.addAction(Intent.ACTION_SCREEN_ON); // 打开屏幕
            // Screen off stops a running projection but remembers that it was running. Screen on
            // restarts it only if it was running and the session's screenOn flag is still true.
            // Shutdown and reboot, the remaining registered actions, mark the connection as
            // closing and disconnect.
            screenReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    final String action = intent.getAction();
                    if (Intent.ACTION_SCREEN_OFF.equals(action))
                    {
                        // Must be read before stopProjectionQuietly, which makes isProjecting
                        // false.
                        screenOffPaused = isProjecting();
                        stopProjectionQuietly();
                    } else if (Intent.ACTION_SCREEN_ON.equals(action))
                    {
                        // Example: sharing was on and the screen turned off, so screenOffPaused is
                        // true. If setScreenOn(false) had been called meanwhile, screenOn is false
                        // and sharing stays off after the screen comes back on.
                        if (screenOffPaused && screenOn)
                        {
                            startScreenShare();
                        }
                        screenOffPaused = false;
                    } else
                    {
                        // Marks closing first so that nothing calls connectToServer to reconnect
                        // after this disconnect.
                        connectionClosing = true;
                        disconnectServer();
                    }
                }
            };
            RemoteControlService.this.registerReceiver(screenReceiver, filter);
            Context appCtx = RemoteControlService.this.getApplicationContext();
            String packageName = appCtx.getPackageName();
            this.homeAction = packageName + ":action.app.home";
            this.notificationId = packageName.hashCode();
            this.screenOn = true;
            this.fileManager = new FileManager();
            // Pairs with unregister in onDestroyed, not onStopped, so the screen buffer stays
            // registered across client sessions.
            register(screenBuffer);
        }

        /**
         * Assigned in the constructor; the same receiver instance must be passed to
         * unregisterReceiver in onDestroyed.
         */
        private final BroadcastReceiver screenReceiver;

        /**
         * Entry point for starting a screen share. It does nothing unless started. It uses the
         * stored MediaProjection if there is one. Otherwise, on Android 5 and later it launches
         * MediaProjectionActivity and returns without starting anything here. Below Android 5 it
         * starts with a null projection only on API 19 or 20 when AppConfig reports audio-capture
         * support; in every other case it shows a toast.
         */
        void startScreenShare()
        {
            if (!started)
            {
                return;
            }
            MediaProjection mp = null;
            if (mediaProjection != null)
            {
                mp = mediaProjection;
            } else
            {
                if (Build.VERSION.SDK_INT >= 21)
                {
                    // Android5使用新API
                    Intent i = new Intent(RemoteControlService.this.getApplicationContext(), MediaProjectionActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    RemoteControlService.this.startActivity(i);
                    return;
                } else if (!(Build.VERSION.SDK_INT >= 19 && AppConfig
                        .supportsAudioCapture()))
                {
                    Toast.makeText(RemoteControlService.this.getApplicationContext(),
                            AppResources.string.rentevio__screen_projection_not_available, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            startProjection(mp);
        }

        @Override
        public void startProjection(MediaProjection mp)
        {
            if (!started)
            {
                return;
            }

            if (liveStreamListener == null)
            {
                liveStreamListener = new LiveStreamListener(this);
                liveStreamListener.start(RemoteControlService.this.getApplicationContext(), mp);
                // On the automatic restart after screen-on, screenOffPaused is still true here
                // because the receiver clears it only after startScreenShare returns, so
                // ProjectionHelper is told only about projections the user started.
                if (!screenOffPaused && adminMode)
                {
                    com.rentevio.common.util.ProjectionHelper.onProjectionStarted(RemoteControlService.this.getApplicationContext());
                }
                // Refreshes the file manager after the projection state changes; stopProjection
                // does the same.
                fileManager.refresh();

                // Either captures system audio in-process or asks another component by broadcast
                // to open it. stopProjection chooses the matching close path by checking whether
                // audioPlaybackListener was created.
                if (AppConfig.supportsAudioCapture())
                {
                    audioPlaybackListener = new AudioPlaybackListener(this);
                    audioPlaybackListener.start();
                } else
                {
                    // 用广播打开系统音频
                    Intent i = new Intent("com.rentevio.ik.SystemAudio.open");
                    RemoteControlService.this.sendBroadcast(i);
                }

                // 通知投屏状态改变
                if (projectionListener != null)
                {
                    projectionListener.onProjectionStarted(this);
                }
                if (allStateListener != null)
                {
                    allStateListener.onProjectionStarted(this);
                }

                // Announces the projection to other components; stopProjection sends the matching
                // closed broadcast.
                RemoteControlService.this.sendBroadcast(new Intent("com.rentevio.ik.Miracast.opened"));
            }
        }

        /**
         * Callers that do not care whether anything was running use this; the boolean from
         * stopProjection is discarded.
         */
        void stopProjectionQuietly()
        {
            stopProjection();
        }

        /**
         * Returns true only when a projection was running and has now been torn down; false means
         * nothing changed. Teardown mirrors startProjection: stop the stream, refresh the admin
         * flag and file manager, close audio, notify listeners, broadcast closed.
         */
        boolean stopProjection()
        {
            if (liveStreamListener != null)
            {
                // Clearing liveStreamListener right after stopping makes isProjecting false before
                // the listeners below are notified.
                liveStreamListener.setMuted(mediaProjection == null);
                liveStreamListener = null;
                adminMode = AppConfig.isAdmin();
                fileManager.refresh();

                // audioPlaybackListener exists only if startProjection captured audio in-process.
                // Otherwise the close broadcast undoes the open broadcast that startProjection
                // sent.
                if (audioPlaybackListener != null)
                {
                    audioPlaybackListener.stop();
                    audioPlaybackListener = null;
                } else
                {
                    // 关闭系统音频广播
                    Intent i = new Intent("com.rentevio.ik.SystemAudio.close");
                    RemoteControlService.this.sendBroadcast(i);
                }

                // 通知投屏状态改变
                if (projectionListener != null)
                {
                    projectionListener.onProjectionStopped(this);
                }
                if (allStateListener != null)
                {
                    allStateListener.onProjectionStopped(this);
                }

                RemoteControlService.this.sendBroadcast(new Intent("com.rentevio.ik.Miracast.closed"));
                return true;
            }
            return false;
        }

        /**
         * 更新当前是否亮屏的状态
         *
         * @param on 是否是亮屏
         */
        @Override
        public void setScreenOn(boolean on)
        {
            // Turning the screen state off stops any projection. Because the off broadcast may
            // have already set screenOffPaused, it is cleared here so the next screen-on does not
            // restart sharing.
            if (!on && stopProjection())
            {
                screenOffPaused = false; // 关屏的时候，已经在OFF广播中被设为true，需要重置为false
            }
            // Only the flag is stored; turning on never starts sharing by itself.
            if (screenOn != on)
            {
                screenOn = on;
            }
        }

        /**
         * Final teardown of the session. connectionClosing is set before disconnecting so no
         * reconnect can follow. The screen buffer and screen receiver registered in the
         * constructor are released, and the wake lock and foreground notification are dropped
         * before the base class finishes.
         */
        @Override
        public void onDestroyed(Context ctx)
        {
            connectionClosing = true;
            disconnectServer();
            unregister(screenBuffer);
            RemoteControlService.this.unregisterReceiver(screenReceiver);
            releaseWakeLock();
            stopForegroundNotification();
            super.onDestroyed(ctx);
        }

        /**
         * Runs when the client session ends. The started guard makes the teardown happen once per
         * session and keeps unregisterReceiver from running on a receiver that was never
         * registered. Every feature is closed through its normal close method so UI listeners see
         * the usual closed callbacks before the server listeners get onStopped.
         */
        @Override
        protected void onStopped()
        {
            super.onStopped();
            if (started)
            {
                started = false;
                startMode = 0;
                connectFailed = false;
                audioMonitoring = false;
                screenBuffer.stop();
                stopWebServer();
                stopMediaRecorder();
                stopPlayerAudio();
                stopRecorder();
                stopMediaPlayer();
                onBrushClosed();
                onSpotClosed();
                onGlassClosed();
                onDrawingBoardClosed();
                closePlaylist();
                stopProjectionQuietly();
                // Runs after the projection has already been stopped, so this only restores the
                // flag to its initial value for the next session.
                setScreenOn(true); // 断开的时候一定要重置
                setCustomApps((MsgCustomApps.AppInfo[]) null);
                // Pairs with the registerReceiver in onFirstClientReady, which happens only when
                // started becomes true.
                RemoteControlService.this.unregisterReceiver(stopReceiver);
                if (configListener != null)
                {
                    configListener.onConfigReset(this);
                }
                if (onStartListener != null)
                {
                    onStartListener.onStopped(this);
                }
                if (onStopListener != null)
                {
                    onStopListener.onStopped(this);
                }
                // The file manager is stopped only here and through stopFileManager; it is started
                // again by the next onFirstClientReady.
                fileManager.stop();
                stopForegroundNotification();
                // A null local address is taken as lost Wi-Fi; the toast is shown only in admin
                // mode.
                if (getLocalAddress() == null && AppConfig.isAdmin())
                {
                    Toast.makeText(getContext(), AppResources.string.rentevio__toast_wifi_disconnected,
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * Runs when the first client is ready and turns the session on exactly once until
         * onStopped. started is set first because startScreenShare and the send paths check it.
         * The current brush colour and size are pushed so the server matches the local
         * preferences. Listeners are told to start, and the screen buffer, optional web server,
         * file manager, home receiver, pending message and foreground notification are brought up.
         */
        @Override
        protected void onFirstClientReady()
        {
            super.onFirstClientReady();
            if (!started)
            {
                started = true;
                screenBuffer.start();
                sendBrushColor();
                sendBrushSize();

                // The web server is started only for one specific package name or when the server
                // runs on Android; openFileOnClient falls back to streaming through messages when
                // it is absent.
                if ("com.rentevio.zdsm.teacher".equals(
                        RemoteControlService.this.getApplicationContext().getPackageName()) || isAndroidClient())
                {
                    startWebServer();
                }
                if (onStartListener != null)
                {
                    onStartListener.onStarted(this);
                }
                if (onStopListener != null)
                {
                    onStopListener.onStarted(this);
                }
                if (configListener != null)
                {
                    configListener.onConfigReady(this);
                    int width = getScreenWidth();
                    int height = getScreenHeight();
                    if (width > 0 && height > 0)
                    {
                        configListener.onScreenSizeChanged(this, width, height);
                    }
                }
                // startMode 1 means sharing begins without user action as soon as the session
                // starts; onStopped resets it to 0.
                if (startMode == 1)
                {
                    startScreenShare();
                }

                // 开启文件管理
                try
                {
                    // A failure to start the file manager is logged as missing permission and does
                    // not stop the rest of the session start.
                    fileManager.start();
                } catch (Exception e)
                {
                    Log.e(getClass().getSimpleName(), "没有权限");
                    e.printStackTrace();
                }

                IntentFilter infilter = new IntentFilter();
                infilter.addAction(homeAction);
                // Tapping the foreground notification broadcasts homeAction; this receiver brings
                // the app's launcher activity to the front, reusing it if it is on top. A package
                // without a launch intent is ignored.
                RemoteControlService.this.registerReceiver(stopReceiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent i)
                    {
                        String action = i.getAction();
                        if (homeAction.equals(action))
                        {
                            Intent launchIntent = RemoteControlService.this.getPackageManager()
                                    .getLaunchIntentForPackage(RemoteControlService.this.getApplicationContext().getPackageName());
                            if (launchIntent != null)
                            {
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                context.startActivity(launchIntent);
                            }
                        }
                    }
                }, infilter);

                // 发送pending message
                if (AppConfig.pendingMessage != null)
                {
                    // A message queued in AppConfig before the session existed is sent once and
                    // then cleared, so it is not sent again on the next session.
                    send(null, AppConfig.pendingMessage);
                    AppConfig.pendingMessage = null;
                }
                // Shown last, after the session is fully started, so the notification text
                // includes the connected host.
                showForegroundNotification();
            }
        }

        /**
         * Stores the list and tells the apps listener whether a list now exists; passing null
         * clears it and reports false.
         */
        private void setCustomApps(MsgCustomApps.AppInfo[] customApps)
        {
            this.customApps = customApps;
            if (appsListener != null)
            {
                appsListener.onCustomAppsChanged(hasCustomApps());
            }
        }

        @Override
        public boolean hasCustomApps()
        {
            return customApps != null;
        }

        @Override
        public MsgCustomApps.AppInfo[] getCustomApps()
        {
            return customApps;
        }

        @Override
        public boolean hasPlaylist()
        {
            return playlist != null;
        }

        @Override
        public String[] getPlaylist()
        {
            return playlist;
        }

        @Override
        public int getSlideIndex()
        {
            return slideIndex;
        }

        /**
         * Asks the server to start the presentation with action 0. Replies come back as MsgPPT
         * with actions 2, 3 and 4, handled in onClientMessage.
         */
        @Override
        public void sendPptStart()
        {
            MsgPPT msg = new MsgPPT();
            msg.action = 0;
            send(null, msg);
        }

        /**
         * Called when the server reports the spot as open. If the glass is open, toggleGlass sends
         * a close request for it, so the spot and the glass are not both left open on the server.
         */
        private void onSpotOpened()
        {
            Log.d("RemoteSpot", "opened");

            spotOpen = true;
            if (spotListener != null)
            {
                spotListener.onSpotOpened(this);
            }
            if (allStateListener != null)
            {
                allStateListener.onSpotOpened(this);
            }
            if (glassOpen)
            {
                toggleGlass();
            }
        }

        private void onSpotClosed()
        {
            Log.d("RemoteSpot", "closed");

            spotOpen = false;
            if (spotListener != null)
            {
                spotListener.onSpotClosed(this);
            }
            if (allStateListener != null)
            {
                allStateListener.onSpotClosed(this);
            }
        }

        /**
         * Called when the server reports the glass as open. An open brush is closed through
         * toggleBrush in the same way the spot closes the glass.
         */
        private void onGlassOpened()
        {
            Log.d("RemoteGlass", "opened");
            glassOpen = true;
            if (glassListener != null)
            {
                glassListener.onGlassOpened(this);
            }
            if (allStateListener != null)
            {
                allStateListener.onGlassOpened(this);
            }
            if (brushOpen)
            {
                toggleBrush();
            }
        }

        private void onGlassClosed()
        {
            Log.d("RemoteGlass", "closed");
            glassOpen = false;
            if (glassListener != null)
            {
                glassListener.onGlassClosed(this);
            }
            if (allStateListener != null)
            {
                allStateListener.onGlassClosed(this);
            }
        }

        private void onDrawingBoardOpened()
        {
            Log.d("RemoteDrawingBoard", "opened");

            drawingBoardOpen = true;
            if (drawingBoardListener != null)
            {
                drawingBoardListener.onDrawingBoardOpened(this);
            }
            if (allStateListener != null)
            {
                allStateListener.onDrawingBoardOpened(this);
            }
        }

        private void onDrawingBoardClosed()
        {
            Log.d("RemoteDrawingBoard", "closed");

            drawingBoardOpen = false;
            if (drawingBoardListener != null)
            {
                drawingBoardListener.onDrawingBoardClosed(this);
            }
            if (allStateListener != null)
            {
                allStateListener.onDrawingBoardClosed(this);
            }
        }

        @Override
        public boolean isMediaStarted()
        {
            return mediaPlayerStarted;
        }

        @Override
        public boolean isMediaPlaying()
        {
            return mediaPlayerStarted && mediaPlayerPaused;
        }

        @Override
        public boolean isMediaSeekable()
        {
            return mediaSeekable;
        }

        @Override
        public boolean isMediaPausable()
        {
            return mediaPausable;
        }

        @Override
        public void sendMediaResume()
        {
            if (!started)
            {
                return;
            }
            // Sends resume code 3 only when a started player is flagged as paused, as
            // isMediaPlaying computes; otherwise nothing is sent.
            if (isMediaPlaying())
            {
                send(null, new MsgMediaPlay(3));
            }
        }

        @Override
        public void sendMediaPause()
        {
            if (!started)
            {
                return;
            }
            if (isMediaStarted())
            {
                send(null, new MsgMediaPlay(2));
            }
        }

        @Override
        public void sendMediaStop()
        {
            if (!started)
            {
                return;
            }
            if (isMediaStarted())
            {
                send(null, new MsgMediaPlay(0));
            }
        }

        /**
         * Driven by MsgMediaPlayState 1 from the server, not by the UI. It takes the shared wake
         * lock, and a duplicate start is only logged.
         */
        private void startMediaPlayer()
        {
            if (mediaPlayerStarted)
            {
                Log.e("RemoteMediaPlayer", "Already started!");
                return;
            }
            Log.d("RemoteMediaPlayer", "Started");
            acquireWakeLock();
            mediaPlayerStarted = true;

            if (mediaPlayerListener != null)
            {
                mediaPlayerListener.onStarted();
            }
        }

        /**
         * Pause and resume only flip mediaPlayerPaused and notify the listener; duplicates and
         * calls before start are logged and ignored.
         */
        private void pauseMediaPlayer()
        {
            if (!mediaPlayerStarted)
            {
                Log.e("RemoteMediaPlayer", "Not started!");
                return;
            }
            if (!mediaPlayerPaused)
            {
                Log.d("RemoteMediaPlayer", "Paused");
                mediaPlayerPaused = true;
                if (mediaPlayerListener != null)
                {
                    mediaPlayerListener.onPaused();
                }
            } else
            {
                Log.e("RemoteMediaPlayer", "Already paused!");
            }
        }

        private void resumeMediaPlayer()
        {
            if (!mediaPlayerStarted)
            {
                Log.e("RemoteMediaPlayer", "Not started!");
                return;
            }
            if (mediaPlayerPaused)
            {
                Log.d("RemoteMediaPlayer", "Resume");
                mediaPlayerPaused = false;
                if (mediaPlayerListener != null)
                {
                    mediaPlayerListener.onResumed();
                }
            } else
            {
                Log.e("RemoteMediaPlayer", "Already resume!");
            }
        }

        /**
         * Resets every player field, including progress and capabilities, so a later start begins
         * clean. The wake lock is released only if the recorder is not also running.
         */
        private void stopMediaPlayer()
        {
            if (!mediaPlayerStarted)
            {
                Log.e("RemoteMediaPlayer", "Already stopped!");
                return;
            }
            Log.d("RemoteMediaPlayer", "Stopped");

            // 重置所有状态
            mediaPlayerStarted = false;
            mediaPlayerPaused = false;
            mediaPausable = mediaSeekable = false;
            mediaPosition = mediaDuration = 0;

            if (mediaPlayerListener != null)
            {
                mediaPlayerListener.onStopped();
            }

            // mediaPlayerStarted is already false here, so in practice this waits only on the
            // recorder.
            if (!recorderStarted && !mediaPlayerStarted)
            {
                releaseWakeLock();
            }
        }

        /**
         * Clears the playlist and resets the slide index to 0, then notifies the playlist listener
         * with the null list before the state listener hears that it closed.
         */
        private void closePlaylist()
        {
            playlist = null;
            slideIndex = 0;
            if (playlistListener != null)
            {
                playlistListener.onPlaylistChanged(playlist, slideIndex);
            }
            if (stateListener != null)
            {
                stateListener.onPlaylistClosed(this);
            }
        }

        @Override
        public void seekMedia(long seconds)
        {
            if (isMediaStarted())
            {
                MsgMediaPlay msg = new MsgMediaPlay(4);
                // Example: seekMedia(90) sends position 90000, the same unit that MsgMediaPlayInfo
                // values are divided by 1000 to undo.
                msg.position = seconds * 1000;
                send(null, msg);
            }
        }

        @Override
        public boolean isRecorderStarted()
        {
            return recorderStarted;
        }

        @Override
        public boolean isRecorderPaused()
        {
            return recorderStarted && recorderPaused;
        }

        /**
         * Sums stored time and the current running stretch. Example: 4000 ms stored, resumed at
         * uptime 10000, read at 12500, gives 6500 ms; while paused recordStartTime is 0 and the
         * stored 4000 is returned.
         */
        @Override
        public long getRecordElapsed()
        {
            long millis = recordElapsed;
            if (recordStartTime > 0)
            {
                millis += SystemClock.uptimeMillis() - recordStartTime;
            }
            return millis;
        }

        /**
         * Requests a pause with code 2 only during a started session with a running recorder;
         * local state changes only when the server echoes a MsgMediaRecordState.
         */
        @Override
        public void sendRecordPause()
        {
            if (!started)
            {
                return;
            }
            if (isRecorderStarted())
            {
                send(null, new MsgMediaRecord(2));
            }
        }

        @Override
        public void sendRecordStop()
        {
            if (!started)
            {
                return;
            }
            if (isRecorderStarted())
            {
                send(null, new MsgMediaRecord(0));
            }
        }

        /**
         * Sends code 4 without checking started or the recorder state. Code 4 is also the state
         * value that makes onClientMessage sync an ongoing recording.
         */
        @Override
        public void sendRecordStart()
        {
            send(null, new MsgMediaRecord(4));
        }

        @Override
        public void openPcCamera()
        {
            send(null, new MsgPCCamera());
        }

        /**
         * Handles state 1 from the server. Microphone capture starts first, using whatever
         * recordVoice setRecordVoice last stored, then the clock starts at zero. A second start
         * while running is logged and ignored.
         */
        private void startRecorder()
        {
            if (recorderStarted)
            {
                Log.e("RemoteMediaRecorder", "Already started!");
                return;
            }
            Log.d("RemoteMediaRecorder", "Started");
            acquireWakeLock();

            // 本机录音
            startSystemRecord();

            recorderStarted = true;
            recordElapsed = 0;
            recordStartTime = SystemClock.uptimeMillis();

            if (recordListener != null)
            {
                recordListener.onStarted();
            }
        }

        // 同步服务器端正在进行的录制
        private void startRecorder(long position, boolean paused)
        {
            Log.d("RemoteMediaRecorder", "Started");
            // A recording picked up midway never includes the client voice, so startSystemRecord
            // below creates no microphone relay.
            recordVoice = false;
            acquireWakeLock();
            startSystemRecord();

            recorderStarted = true;
            recorderPaused = paused;
            recordElapsed = position;
            // Example: position 12000 and paused true shows 12000 ms and stays frozen until resume
            // sets a start time. With paused false the clock continues from 12000.
            recordStartTime = paused ? 0 : SystemClock.uptimeMillis();

            if (recordListener != null)
            {
                recordListener.onStarted();
            }
        }

        /**
         * Folds the running stretch into recordElapsed, zeroes the start time and then calls
         * resumeSystemRecord, which sets the voice relay's paused flag so frames are dropped
         * during the pause.
         */
        private void pauseRecorder()
        {
            if (!recorderStarted)
            {
                Log.e("RemoteMediaRecorder", "Not started!");
                return;
            }
            if (!recorderPaused)
            {
                Log.d("RemoteMediaRecorder", "Paused");
                recorderPaused = true;
                recordElapsed += SystemClock.uptimeMillis() - recordStartTime;
                recordStartTime = 0;
                resumeSystemRecord();
                if (recordListener != null)
                {
                    recordListener.onPaused();
                }
            } else
            {
                Log.e("RemoteMediaRecorder", "Already paused!");
            }
        }

        /**
         * Starts a new running stretch and calls pauseSystemRecord, which clears the voice relay's
         * paused flag so voice frames flow again.
         */
        private void resumeRecorder()
        {
            if (!recorderStarted)
            {
                Log.e("RemoteMediaRecorder", "Not started!");
                return;
            }
            if (recorderPaused)
            {
                Log.d("RemoteMediaRecorder", "Resume");
                recorderPaused = false;
                recordStartTime = SystemClock.uptimeMillis();
                pauseSystemRecord();
                if (recordListener != null)
                {
                    recordListener.onResumed();
                }
            } else
            {
                Log.e("RemoteMediaRecorder", "Already resume!");
            }
        }

        /**
         * Handles any unknown recorder state. It tears down the same way as stopRecorder but
         * without the started check, and it reports onFailed instead of onStopped.
         */
        private void failRecorder()
        {
            Log.d("RemoteMediaRecorder", "failed");
            stopSystemRecord();
            recorderStarted = recorderPaused = false;
            recordStartTime = 0;
            recordElapsed = 0;

            if (recordListener != null)
            {
                recordListener.onFailed();
            }

            if (!recorderStarted && !mediaPlayerStarted)
            {
                releaseWakeLock();
            }
        }

        /**
         * Stops the microphone relay and clears the clock so the next start counts from zero. The
         * shared wake lock is released only if the media player is idle too.
         */
        private void stopRecorder()
        {
            if (!recorderStarted)
            {
                Log.e("RemoteMediaRecorder", "Already stopped!");
                return;
            }
            Log.d("RemoteMediaRecorder", "Stopped");
            stopSystemRecord();
            recorderStarted = recorderPaused = false;
            recordStartTime = 0;
            recordElapsed = 0;

            if (recordListener != null)
            {
                recordListener.onStopped();
            }

            if (!recorderStarted && !mediaPlayerStarted)
            {
                releaseWakeLock();
            }
        }

        /**
         * Streams a local file to the server through messages instead of a URL. A running
         * projection is stopped, any previous streamer is closed, and a new one is started. The
         * server is then sent the file name, size and the streamer's session id, which it must
         * echo in later read and seek requests.
         */
        private void startRecordingFile(File file)
        {
            if (isProjecting())
            {
                stopProjectionQuietly();
            }

            // Closing the old streamer first means its session id stops matching, so late requests
            // for the previous file are ignored.
            stopMediaRecorder();
            mediaRecorder = new com.rentevio.ik.media.MediaRecorder(this, file);
            mediaRecorder.start();

            // 发送开始命令
            MsgMediaPlayer msg = new MsgMediaPlayer();
            msg.action = 0;
            msg.fileName = file.getName();
            msg.fileSize = file.length();
            msg.session = mediaRecorder.getSession();
            send(null, msg);
        }

        /**
         * Ignored unless a streamer exists and its session id matches; the message's bytes value
         * is passed to read unchanged.
         */
        private void setRecorderVolume(long session, int volume)
        {
            if (mediaRecorder != null && mediaRecorder.getSession() == session)
            {
                mediaRecorder.read(volume);
            }
        }

        /**
         * Same session check as setRecorderVolume; the seek mode is chosen from the server's
         * whence value in onClientMessage.
         */
        private void seekRecorder(long session, long offset, com.rentevio.ik.media.MediaRecorder.SeekMode mode)
        {
            if (mediaRecorder != null && mediaRecorder.getSession() == session)
            {
                mediaRecorder.seek(offset, mode);
            }
        }

        /**
         * Safe to call with no streamer; onStopped and startRecordingFile both rely on that.
         */
        private void stopMediaRecorder()
        {
            if (mediaRecorder != null)
            {
                mediaRecorder.close();
                mediaRecorder = null;
            }
        }

        @Override
        public void setSpotListener(SpotListener listener)
        {
            this.spotListener = listener;
        }

        @Override
        public void setDrawingBoardListener(DrawingBoardListener listener)
        {
            this.drawingBoardListener = listener;
        }

        @Override
        public void setForceStopListener(ForceStopListener listener)
        {
            this.forceStopListener = listener;
        }

        @Override
        public void setAppsListener(AppsListener listener)
        {
            this.appsListener = listener;
        }

        @Override
        public void setGlassListener(GlassListener listener)
        {
            this.glassListener = listener;
        }

        @Override
        public void setClientListener(ClientListener listener)
        {
            this.clientListener = listener;
        }

        @Override
        public void setProjectionListener(ProjectionListener listener)
        {
            this.projectionListener = listener;
        }

        @Override
        public void setAllStateListener(StateListener listener)
        {
            this.allStateListener = listener;
        }

        @Override
        public void setBrushListener(BrushListener listener)
        {
            this.brushListener = listener;
        }

        private void onBrushOpened()
        {
            Log.d("RemoteBrush", "opened");

            brushOpen = true;
            if (brushListener != null)
            {
                brushListener.onBrushOpened(this);
            }
            if (allStateListener != null)
            {
                allStateListener.onBrushOpened(this);
            }
            if (glassOpen)
            {
                toggleGlass();
            }
        }

        private void onBrushClosed()
        {
            Log.d("RemoteBrush", "closed");

            brushOpen = false;
            if (brushListener != null)
            {
                brushListener.onBrushClosed(this);
            }
            if (allStateListener != null)
            {
                allStateListener.onBrushClosed(this);
            }
        }

        /**
         * Connects to a server chosen by the user. connectToServer clears connectFailed, and it is
         * set again here only if the active connector now points at this host. A failure then
         * shows a toast, while failures on other connections stay silent.
         */
        @Override
        public void setClientServer(String server)
        {
            connectToServer(server);
            ServerConnector connector = serverConnector;
            connectFailed = connector != null && connector.host.equals(server);
        }

        /**
         * Returns the connector's host, or "" without a connector; replaceHostPlaceholder and the
         * notification text use this value.
         */
        @Override
        public String getServerName()
        {
            return serverConnector != null ? serverConnector.host : "";
        }

        /**
         * Returns the name the server reported in MsgServerInfo; it is null until that message
         * arrives and "" without a connector.
         */
        @Override
        public String getClientName()
        {
            return serverConnector != null ? serverConnector.serverName : "";
        }

        @Override
        public void setStateListener(MediaStateListener listener)
        {
            this.stateListener = listener;
        }

        @Override
        public void setPlaylistListener(SlideListener listener)
        {
            this.playlistListener = listener;
        }

        @Override
        public void setMediaPlayerListener(PlaybackListener listener)
        {
            this.mediaPlayerListener = listener;
        }

        @Override
        public void setRecordListener(RecordListener listener)
        {
            this.recordListener = listener;
        }

        /**
         * Replays the current state to a newly set listener: ready plus the screen size when
         * started (size only if both sides are positive), or reset when not started.
         */
        @Override
        public void setConfigListener(ConfigListener listener)
        {
            this.configListener = listener;
            if (listener != null)
            {
                if (started)
                {
                    listener.onConfigReady(this);
                    int width = getScreenWidth();
                    int height = getScreenHeight();
                    if (width > 0 && height > 0)
                    {
                        listener.onScreenSizeChanged(this, width, height);
                    }
                } else
                {
                    listener.onConfigReset(this);
                }
            }
        }

        /**
         * Reads serverConnector once into a local so a disconnect on another thread cannot null it
         * between the check and the read; the other server getters do the same.
         */
        @Override
        public int getScreenWidth()
        {
            ServerConnector connector = serverConnector;
            return connector != null ? connector.screenWidth : 0;
        }

        @Override
        public int getScreenHeight()
        {
            ServerConnector connector = serverConnector;
            return connector != null ? connector.screenHeight : 0;
        }

        @Override
        public String getFtpUrl()
        {
            ServerConnector connector = serverConnector;
            return connector != null ? connector.ftpAddress : null;
        }

        @Override
        public String getHttpUrl()
        {
            ServerConnector connector = serverConnector;
            return connector != null ? connector.httpAddress : null;
        }

        /**
         * Needs both this app's version code of at least 220 and a server reporting version5x with
         * room for students.
         */
        @Override
        public boolean supportsScreenShare()
        {
            return Version.getVersionCode(RemoteControlService.this.getApplicationContext()) >= 220 && serverConnector != null && serverConnector.version5x;
        }

        @Override
        public boolean isAndroidClient()
        {
            return serverConnector != null && "android".equals(serverConnector.platform);
        }

        /**
         * Synchronized with disconnectServer, so connector replacement is serialised. Reconnecting
         * to the current host is a no-op. A different host stops the old connector, which blocks
         * until its thread ends, before the new one starts. After a shutdown, reboot or destroy
         * has set connectionClosing, nothing is started.
         */
        @Override
        public synchronized void connectToServer(String host)
        {
            connectFailed = false;
            if (connectionClosing)
            {
                return;
            }
            if (serverConnector == null || !serverConnector.host.equals(host))
            {
                // 先关闭旧连接
                if (serverConnector != null)
                {
                    serverConnector.stop();
                    serverConnector = null;
                }
                // 启动新连接
                serverConnector = new ServerConnector(this, host, AppConfig.defaultPort);
                serverConnector.start();
            }
        }

        /**
         * Blocks while the connector's worker thread is joined, which is why failure callbacks and
         * showFindServer call it from a new thread.
         */
        @Override
        public synchronized void disconnectServer()
        {
            if (serverConnector != null)
            {
                serverConnector.stop();
                serverConnector = null;
            }
        }

        /**
         * Handles server messages outside the main flow. Each handled type is wrapped in a
         * Runnable and posted, so session state and UI listeners change on the thread behind post
         * rather than on the network callback. MsgServerInfo is only logged here, because
         * ServerConnector applies it. Unknown types leave r null and are dropped.
         */
        @Override
        protected void onClientMessage(MessageSender sender, String client2, MsgBase msgbase)
        {
            if (msgbase instanceof MsgServerInfo)
            {
                Log.i(getClass().getSimpleName(), msgbase.toString());
            } else
            {
                Runnable r = null;
                if (msgbase instanceof MsgMediaRecordState)
                {
                    final MsgMediaRecordState msg = (MsgMediaRecordState) msgbase;
                    r = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Recorder state codes: 0 stop, 1 start, 2 pause, 3 resume, 4 sync an
                            // ongoing recording with its position and paused flag; anything else
                            // counts as a failure.
                            switch (msg.state)
                            {
                                case 0:
                                    stopRecorder();
                                    break;
                                case 1:
                                    startRecorder();
                                    break;
                                case 2:
                                    pauseRecorder();
                                    break;
                                case 3:
                                    resumeRecorder();
                                    break;
                                case 4:
                                    startRecorder(msg.position, msg.paused);
                                    break;
                                default:
                                    failRecorder();
                            }
                        }
                    };
                } else if (msgbase instanceof MsgBrushState)
                {
                    final MsgBrushState msg = (MsgBrushState) msgbase;
                    r = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Any state other than 1 counts as closed, so unknown values close the
                            // brush; the spot, glass and drawing board handlers below follow the
                            // same rule.
                            if (msg.state != 1)
                            {
                                onBrushClosed();
                            } else
                            {
                                onBrushOpened();
                            }
                        }
                    };
                } else if (msgbase instanceof MsgSpotState)
                {
                    final MsgSpotState msg = (MsgSpotState) msgbase;
                    r = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (msg.state != 1)
                            {
                                onSpotClosed();
                            } else
                            {
                                onSpotOpened();
                            }
                        }
                    };
                } else if (msgbase instanceof MsgGlassState)
                {
                    final MsgGlassState msg = (MsgGlassState) msgbase;
                    r = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (msg.state != 1)
                            {
                                onGlassClosed();
                            } else
                            {
                                onGlassOpened();
                            }
                        }
                    };
                } else if (msgbase instanceof MsgDrawingBoardState)
                {
                    final MsgDrawingBoardState msg = (MsgDrawingBoardState) msgbase;
                    r = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (msg.state != 1)
                            {
                                onDrawingBoardClosed();
                            } else
                            {
                                onDrawingBoardOpened();
                            }
                        }
                    };
                } else if (msgbase instanceof MsgMediaPlayer)
                {
                    final MsgMediaPlayer msg = (MsgMediaPlayer) msgbase;
                    r = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Only actions 1 (read with the given bytes) and 4 (seek) are handled;
                            // other actions are ignored.
                            switch (msg.action)
                            {
                                case 1:
                                    setRecorderVolume(msg.session, msg.bytes);
                                    break;
                                case 4:
                                    // whence 2 seeks from the end and 1 from the current position;
                                    // any other value seeks from the start.
                                    if (2 == msg.whence)
                                    {
                                        seekRecorder(msg.session, msg.offset, com.rentevio.ik.media.MediaRecorder.SeekMode.END);
                                    } else if (1 == msg.whence)
                                    {
                                        seekRecorder(msg.session, msg.offset, com.rentevio.ik.media.MediaRecorder.SeekMode.CURRENT);
                                    } else
                                    {
                                        seekRecorder(msg.session, msg.offset, com.rentevio.ik.media.MediaRecorder.SeekMode.SET);
                                    }
                                    break;
                            }
                        }
                    };
                } else if (msgbase instanceof MsgMediaPlayState)
                {
                    final MsgMediaPlayState msg = (MsgMediaPlayState) msgbase;
                    r = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // State 1 starts, 2 pauses and 3 resumes the player; every other value
                            // stops it.
                            switch (msg.state)
                            {
                                case 1:
                                    startMediaPlayer();
                                    break;
                                case 2:
                                    pauseMediaPlayer();
                                    break;
                                case 3:
                                    resumeMediaPlayer();
                                    break;
                                default:
                                    stopMediaPlayer();
                            }
                        }
                    };
                } else if (msgbase instanceof MsgMediaPlayInfo)
                {
                    final MsgMediaPlayInfo msg = (MsgMediaPlayInfo) msgbase;
                    r = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Progress is ignored unless a player has been started. Non-positive
                            // values keep the previous numbers. The pause and seek capabilities
                            // change only together with a positive duration.
                            if (isMediaStarted())
                            {
                                // 更新
                                if (msg.position > 0)
                                {
                                    // Example: position 125000 is stored as 125 seconds.
                                    mediaPosition = msg.position / 1000;
                                }
                                if (msg.duration > 0)
                                {
                                    mediaDuration = msg.duration / 1000;
                                    mediaPausable = msg.canPause;
                                    mediaSeekable = msg.canSeek;
                                }
                                if (mediaPlayerListener != null)
                                {
                                    mediaPlayerListener.onProgress(mediaPosition, mediaDuration, mediaPausable, mediaSeekable);
                                }
                            }
                        }
                    };
                } else if (msgbase instanceof MsgEditText)
                {
                    final MsgEditText msg = (MsgEditText) msgbase;
                    r = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // 打开文本编辑界面
                            Intent i = new Intent(RemoteControlService.this.getApplicationContext(), TextEditorActivity.class);
                            // Opens the text editor with the server's text content; SINGLE_TOP
                            // reuses an editor already on top instead of stacking another.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            i.putExtra("content", msg.content);
                            RemoteControlService.this.startActivity(i);
                        }
                    };
                } else if (msgbase instanceof MsgConfigChanged)
                {
                    final MsgConfigChanged msg = (MsgConfigChanged) msgbase;
                    r = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            final int width = msg.screenWidth;
                            final int height = msg.screenHeight;
                            // A size with either side not above zero is ignored, so the listener
                            // never receives a zero screen size.
                            if (width > 0 && height > 0)
                            {
                                // 更新服务器信息
                                ServerConnector connector = serverConnector;
                                // The new size is written into the connector so later
                                // getScreenWidth and getScreenHeight calls, and setConfigListener
                                // replays, see it.
                                if (connector != null)
                                {
                                    connector.screenWidth = width;
                                    connector.screenHeight = height;
                                }
                                if (configListener != null)
                                {
                                    // The listener gets a full reset, ready and size sequence, as
                                    // if the session had restarted its configuration.
                                    configListener.onConfigReset(ClientSession.this);
                                    configListener.onConfigReady(ClientSession.this);
                                    configListener.onScreenSizeChanged(ClientSession.this, width, height);
                                }
                            }
                        }
                    };
                } else if (msgbase instanceof MsgPPT)
                {
                    final MsgPPT msg = (MsgPPT) msgbase;
                    r = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Action 2 replaces the playlist, 3 closes it, and 4 moves to a slide.
                            // The server's index is zero-based, so slide 0 becomes 1 here.
                            switch (msg.action)
                            {
                                case 2:
                                    setPlaylist(msg.urls);
                                    break;
                                case 3:
                                    closePlaylist();
                                    break;
                                case 4:
                                    setSlideIndex(msg.slideIndex + 1);
                                    break;
                            }
                        }
                    };
                } else if (msgbase instanceof MsgCommon)
                {
                    final int action = ((MsgCommon) msgbase).action;
                    // Posted directly instead of through r; only action 0, disconnect, does
                    // anything.
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            switch (action)
                            {
                                case 0:
                                    disconnectServer();
                                    break;
                            }
                        }
                    });
                } else if (msgbase instanceof MsgForceStopAllMedia)
                {
                    // Stops projection and asks the server to stop media. sendMediaStop sends only
                    // if a player is running, and the force-stop listener is notified in either
                    // case.
                    r = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            stopProjectionQuietly();
                            sendMediaStop();
                            if (forceStopListener != null)
                            {
                                forceStopListener.onForceStop();
                            }
                        }
                    };
                } else if (msgbase instanceof MsgCustomApps)
                {
                    final MsgCustomApps msg = (MsgCustomApps) msgbase;
                    r = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setCustomApps(msg.apps);
                        }
                    };
                }
                if (r != null)
                {
                    post(r);
                }
            }
        }

        @Override
        public boolean isBrushOpen()
        {
            return brushOpen;
        }

        /**
         * Sends close (0) when the brush is open and open (1) otherwise; brushOpen itself changes
         * only when the server replies with MsgBrushState.
         */
        @Override
        public void toggleBrush()
        {
            if (!started)
            {
                return;
            }
            send(null, brushOpen ? new MsgBrush(0) : new MsgBrush(1));
        }

        /**
         * 同步刷子颜色
         */
        private void sendBrushColor()
        {
            // Brush code 3 carries the colour and code 5 the size; onFirstClientReady sends both
            // so the server matches the saved preferences.
            MsgBrush msg = new MsgBrush(3);
            msg.color = brushColor;
            send(null, msg);
        }

        /**
         * 同步刷子大小
         */
        private void sendBrushSize()
        {
            MsgBrush msg = new MsgBrush(5);
            msg.size = brushSize;
            send(null, msg);
        }

        @Override
        public void sendBrushClear()
        {
            send(null, new MsgBrush(2));
        }

        @Override
        public int getBrushColor()
        {
            return brushColor;
        }

        /**
         * Saves the colour so the next session's constructor loads it, then sends it to the
         * server. There is no started check.
         */
        @Override
        public void setBrushColor(int color)
        {
            brushColor = color;
            AppConfig.getPrefs().edit().putInt(PREF_BRUSH_COLOR, color).apply();
            sendBrushColor();
        }

        @Override
        public int getBrushSize()
        {
            return brushSize;
        }

        @Override
        public void setBrushSize(int size)
        {
            brushSize = size;
            AppConfig.getPrefs().edit().putInt(PREF_BRUSH_SIZE, size).apply();
            sendBrushSize();
        }

        @Override
        public boolean isSpotOpen()
        {
            return spotOpen;
        }

        @Override
        public void toggleSpot()
        {
            if (!started)
            {
                return;
            }
            // Spot, glass and drawing board follow the brush pattern: close when open, open
            // otherwise, and local flags wait for the server's state message.
            send(null, spotOpen ? new MsgSpot(0) : new MsgSpot(1));
        }

        @Override
        public void sendSpotClear()
        {
            send(null, new MsgSpot(3));
        }

        @Override
        public boolean isGlassOpen()
        {
            return glassOpen;
        }

        @Override
        public void toggleGlass()
        {
            if (!started)
            {
                return;
            }
            send(null, glassOpen ? new MsgGlass(0) : new MsgGlass(1));
        }

        @Override
        public boolean isDrawingBoardOpen()
        {
            return drawingBoardOpen;
        }

        @Override
        public void toggleDrawingBoard()
        {
            if (!started)
            {
                return;
            }
            send(null, drawingBoardOpen ? new MsgDrawingBoard(0) : new MsgDrawingBoard(1));
        }

        @Override
        public void setVolume(int audioVolume)
        {
            // The volume is saved before it is sent; getVolume reads this preference back,
            // defaulting to 70 when nothing was saved.
            AppConfig.getPrefs().edit().putInt(PREF_VOLUME, audioVolume).apply();
            MsgVolume msg = new MsgVolume();
            msg.volume = audioVolume;
            send(null, msg);
        }

        @Override
        public int getVolume()
        {
            return AppConfig.getPrefs().getInt(PREF_VOLUME, 70);
        }

        @Override
        public boolean isStarted()
        {
            return started;
        }

        @Override
        public void startAudioMonitor()
        {
            // The listener is notified only on an actual change; calling start or stop twice does
            // nothing.
            if (!audioMonitoring)
            {
                audioMonitoring = true;
                if (clientListener != null)
                {
                    clientListener.onAudioMonitorChanged();
                }
            }
        }

        @Override
        public void stopAudioMonitor()
        {
            if (audioMonitoring)
            {
                audioMonitoring = false;
                if (clientListener != null)
                {
                    clientListener.onAudioMonitorChanged();
                }
            }
        }

        @Override
        public void startPlayerAudioRequest()
        {
            // startPlayerAudio throws if a player relay already exists, so this must alternate
            // with stopPlayerAudioRequest.
            startPlayerAudio();
        }

        @Override
        public void stopPlayerAudioRequest()
        {
            stopPlayerAudio();
        }

        @Override
        public boolean isAnyActive()
        {
            // True if audio monitoring or any of the four overlays (drawing board, spot, brush,
            // glass) is active.
            return audioMonitoring || isDrawingBoardOpen() || isSpotOpen() || isBrushOpen() || isGlassOpen();
        }

        @Override
        public void setRecordVoice(boolean audio)
        {
            if (!started)
            {
                return;
            }

            // With the recorder paused, this sends resume code 3 and ignores the audio argument.
            // With no recorder, it remembers the choice and requests a start with code 1. While a
            // recorder is running, nothing is sent.
            if (isRecorderPaused())
            {
                send(null, new MsgMediaRecord(3));
            } else if (!isRecorderStarted())
            {
                // Stored before the request so that startRecorder, called when the server answers
                // with state 1, creates the microphone relay only if voice was requested.
                recordVoice = audio;
                MsgMediaRecord msg = new MsgMediaRecord(1);
                msg.enableClientVoice = audio;
                send(null, msg);
            }
        }

        private void startSystemRecord()
        {
            // 重复打开检测
            if (audioRecordRelay != null)
            {
                // A relay left over from an earlier recording is treated as a fatal error;
                // stopSystemRecord or failRecorder must have run in between.
                throw new RuntimeException("重复打开录音机音频");
            }

            if (recordVoice)
            {
                // 开始录制本地声音
                Log.d(getClass().getSimpleName(), "开始录制声音");
                audioRecordRelay = new AudioRecordRelay(this, false);
                audioRecordRelay.start();
            }
        }

        private void stopSystemRecord()
        {
            if (audioRecordRelay != null)
            {
                Log.d(getClass().getSimpleName(), "停止录制声音");
                audioRecordRelay.stop();
                audioRecordRelay = null;
            }
        }

        /**
         * Called by pauseRecorder: it sets the voice relay's paused flag, so onData drops
         * microphone frames. It does nothing without a voice relay.
         */
        private void resumeSystemRecord()
        {
            if (audioRecordRelay != null)
            {
                audioRecordRelay.setPaused(true);
            }
        }

        /**
         * Called by resumeRecorder: it clears the voice relay's paused flag so microphone frames
         * are sent again.
         */
        private void pauseSystemRecord()
        {
            if (audioRecordRelay != null)
            {
                audioRecordRelay.setPaused(false);
            }
        }

        private void startPlayerAudio()
        {
            // 重复打开检测
            if (audioPlayRelay != null)
            {
                // A second start without stopPlayerAudio in between throws instead of attaching
                // another relay.
                throw new RuntimeException("重复打开播放器音频");
            }
            // 开始录制本地播放声音
            Log.d(getClass().getSimpleName(), "开始播放声音");
            audioPlayRelay = new AudioRecordRelay(this, true);
            audioPlayRelay.start();
        }

        private void stopPlayerAudio()
        {
            if (audioPlayRelay != null)
            {
                Log.d(getClass().getSimpleName(), "停止播放声音");
                audioPlayRelay.stop();
                audioPlayRelay = null;
            }
        }

        @Override
        public void sendSlideIndex(int i)
        {
            MsgPPT msg = new MsgPPT();
            msg.action = 1;
            // Example: showing slide 3 here sends index 2 to the server; the state listener gets
            // the one-based 3.
            msg.slideIndex = i - 1;
            send(null, msg);
            if (stateListener != null)
            {
                stateListener.onSlideChanged(this, i);
            }
        }

        /**
         * A file URI is opened on this device through FileOpener. Any other URI is sent to the
         * server with open mode 1, rewritten by toPlayableUrl when the server runs on Android.
         */
        @Override
        public void openFileInManager(Uri uri)
        {
            String scheme = uri.getScheme();
            if ("file".equals(scheme))
            {
                File file = new File(uri.getPath());
                com.rentevio.ik.fm.FileOpener.getInstance().open(file);
            } else
            {
                String url = toPlayableUrl(uri);
                MsgOpenURL msg = new MsgOpenURL(url, 1);
                send(null, msg);
            }
        }

        /**
         * Same routing as openFileInManager, but non-file URIs use open mode 0.
         */
        @Override
        public void openUrlInManager(Uri uri)
        {
            String scheme = uri.getScheme();
            if ("file".equals(scheme))
            {
                File file = new File(uri.getPath());
                com.rentevio.ik.fm.FileOpener.getInstance().open(file);
            } else
            {
                String url = toPlayableUrl(uri);
                MsgOpenURL msg = new MsgOpenURL(url, 0);
                send(null, msg);
            }
        }

        /**
         * Plays a file on the server. A local file is served over HTTP only when the server host
         * looks like it shares this device's network prefix, the web server is running and the
         * file is under 2147483648 bytes (2 GiB). Otherwise the file is streamed through
         * startRecordingFile. Non-file URIs go through toPlayableUrl.
         */
        @Override
        public void openFileOnClient(Uri uri)
        {
            String url;
            String scheme = uri.getScheme();
            if ("file".equals(scheme))
            {
                File file = new File(uri.getPath());
                if (isSameAppFile() && webServer != null && file.length() < 2147483648L)
                {
                    // 文件小于2G时通过HTTP服务器播放
                    url = com.rentevio.ik.web.WebServer.getUrl(file);
                } else
                {
                    // 通过消息传输文件
                    startRecordingFile(file);
                    return;
                }
            } else
            {
                url = toPlayableUrl(uri);
            }
            openUrlOnClient(url);
        }

        /**
         * Same routing as openFileOnClient, including the HTTP, size and prefix conditions and the
         * streaming fallback.
         */
        @Override
        public void openFileOnClientUri(Uri uri)
        {
            String url;
            String scheme = uri.getScheme();
            if ("file".equals(scheme))
            {
                File file = new File(uri.getPath());
                if (isSameAppFile() && webServer != null && file.length() < 2147483648L)
                {
                    // 文件小于2G时通过HTTP服务器播放
                    url = com.rentevio.ik.web.WebServer.getUrl(file);
                } else
                {
                    // 通过消息传输文件
                    startRecordingFile(file);
                    return;
                }
            } else
            {
                url = toPlayableUrl(uri);
            }
            openUrlOnClient(url);
        }

        /**
         * Stops any running projection before asking the server to open the URL with mode 2.
         */
        private void openUrlOnClient(String url)
        {
            if (isProjecting())
            {
                stopProjectionQuietly();
            }
            send(null, new MsgOpenURL(url, 2));
        }

        // 安卓服务器端时把路径拼到服务器HTTP地址上
        private String toPlayableUrl(Uri uri)
        {
            // Only an Android server gets rewritten URLs; for others, and when no HTTP address is
            // known, the URI is returned unchanged as a string.
            if (isAndroidClient())
            {
                String httpUrl = getHttpUrl();
                if (httpUrl != null)
                {
                    // Avoids a doubled separator: with a base ending in "/" and path "/a.mp4", the
                    // result is base plus "a.mp4". Without the trailing "/", the path is appended
                    // as is.
                    if (httpUrl.endsWith(File.separator))
                    {
                        return httpUrl + uri.getPath().substring(1);
                    } else
                    {
                        return httpUrl + uri.getPath();
                    }
                }
            }
            return uri.toString();
        }

        /**
         * Compares the local address, cut at its last dot, with the start of the server host.
         * Example: local a.b.c.d gives prefix a.b.c, and a host a.b.c.e starts with it, so the
         * result is true. Without a connector or local address the result is false.
         */
        private boolean isSameAppFile()
        {
            String packageName = getLocalAddress();
            ServerConnector connector = serverConnector;
            if (connector != null && packageName != null)
            {
                String junk = packageName.substring(0, packageName.lastIndexOf("."));
                String host = connector.host;
                if (host.startsWith(junk))
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Starts sharing when none is running and stops it otherwise; startScreenShare may still
         * do nothing if not started or permission is needed.
         */
        @Override
        public void onMediaRecordToggle()
        {
            if (isProjecting())
            {
                stopProjectionQuietly();
            } else
            {
                startScreenShare();
            }
        }

        @Override
        public boolean isProjecting()
        {
            return liveStreamListener != null;
        }

        /**
         * Replays the current lifecycle state at once: onStarted if the session is started,
         * onStopped otherwise.
         */
        @Override
        public void setStartListener(ServerListener listener)
        {
            this.onStartListener = listener;
            if (onStartListener != null)
            {
                if (started)
                {
                    onStartListener.onStarted(this);
                } else
                {
                    onStartListener.onStopped(this);
                }
            }
        }

        /**
         * Stores the listener in the second slot and replays nothing; onFirstClientReady and
         * onStopped notify this slot too, and passing null empties it.
         */
        @Override
        public void clearStartListener(ServerListener listener)
        {
            this.onStopListener = listener;
        }

        /**
         * A non-zero error means an abnormal disconnect, which drops the server connection and
         * offers the find-server screen; a clean disconnect only logs.
         */
        @Override
        public void onClientDisconnected(String clientName, int error)
        {
            Log.d(getClass().getSimpleName(), "onClientDisconnected()");
            if (error != 0)
            {
                showFindServer();
            }
        }

        @Override
        public void onClientConnected(String clientName)
        {
            Log.d(getClass().getSimpleName(), "onClientConnected()");
        }

        @Override
        public void onConnectFailed()
        {
            // The toast appears only for a server the user picked through setClientServer, and it
            // is posted because Toast needs the thread behind post.
            if (connectFailed)
            {
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(getContext(), AppResources.string.rentevio__connect_fail, Toast.LENGTH_LONG).show();
                    }
                });
            }
            // 不在主线程断开连接
            new Thread()
            {
                @Override
                public void run()
                {
                    disconnectServer();
                }
            }.start();
        }

        /**
         * Mirrors onConnectFailed: optional toast, then disconnect on a separate thread, because
         * disconnectServer waits for the connector's worker thread.
         */
        @Override
        public void onClientFailed(String clientName)
        {
            if (connectFailed)
            {
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(getContext(), AppResources.string.rentevio__connect_fail, Toast.LENGTH_LONG).show();
                    }
                });
            }
            // 不在主线程断开连接
            new Thread()
            {
                @Override
                public void run()
                {
                    disconnectServer();
                }
            }.start();
        }

        /**
         * Every broadcast message is recorded in the screen buffer before the base class delivers
         * it.
         */
        @Override
        public void onBroadcast(List<String> list, MsgBase msg)
        {
            screenBuffer.add(msg);
            super.onBroadcast(list, msg);
        }

        /**
         * Fills both placeholder spellings with the current host from getServerName. With no
         * connector that host is "", so the placeholders are removed. A null URL is returned as
         * is.
         */
        public String replaceHostPlaceholder(String url)
        {
            String host = getServerName();
            if (host == null)
            {
                return url;
            }
            if (url == null)
            {
                return url;
            }
            return url.replace("#host#", host).replace("$HOST", host);
        }

        /**
         * Returns a new array with each URL filled in the same way as replaceHostPlaceholder; the
         * input array is not modified, and a null array is returned unchanged.
         */
        public String[] replaceHostPlaceholders(String... urls)
        {
            String host = getServerName();
            if (host == null)
            {
                return urls;
            }
            if (urls == null)
            {
                return urls;
            }
            String[] result = new String[urls.length];
            for (int i = 0; i < urls.length; i++)
            {
                result[i] = urls[i].replace("#host#", host).replace("$HOST", host);
            }
            return result;
        }

        private void setPlaylist(String[] urls)
        {
            // A null or empty list closes the playlist value, but onPlaylistOpened is still sent
            // to the state listener.
            playlist = (urls == null || urls.length <= 0) ? null : replaceHostPlaceholders(urls);
            if (stateListener != null)
            {
                stateListener.onPlaylistOpened(this);
            }
            if (playlistListener != null)
            {
                playlistListener.onPlaylistChanged(playlist, slideIndex);
            }
        }

        /**
         * Stores the one-based index and notifies both listeners, with the playlist listener
         * receiving the current playlist alongside it.
         */
        private void setSlideIndex(int i)
        {
            slideIndex = i;
            if (stateListener != null)
            {
                stateListener.onSlideChanged(this, slideIndex);
            }
            if (playlistListener != null)
            {
                playlistListener.onPlaylistChanged(playlist, slideIndex);
            }
        }

        /**
         * One wake lock is created and reused. It is acquired only when not already held, so the
         * player and recorder sharing it never stack acquisitions, and a single release in
         * releaseWakeLock frees it.
         */
        private void acquireWakeLock()
        {
            if (wakeLock == null)
            {
                PowerManager pm = (PowerManager) RemoteControlService.this.getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running while media is active;
                // ON_AFTER_RELEASE asks the system to keep the screen on briefly after release.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "IK_Remote");
            }
            if (!wakeLock.isHeld())
            {
                wakeLock.acquire();
            }
        }

        /**
         * Releasing only a held lock makes this safe to call repeatedly from each stop, fail and
         * destroy path.
         */
        private void releaseWakeLock()
        {
            if (wakeLock != null && wakeLock.isHeld())
            {
                wakeLock.release();
            }
        }

        /**
         * Creates the web server once per session. If starting it throws IOException,
         * stopWebServer drops it, so webServer stays null and file playback falls back to
         * streaming through messages.
         */
        private void startWebServer()
        {
            if (webServer == null)
            {
                webServer = new com.rentevio.ik.web.WebServer();
                try
                {
                    webServer.start();
                } catch (IOException e)
                {
                    Log.e(getClass().getSimpleName(), "启动WebServer失败！");
                    e.printStackTrace();
                    stopWebServer();
                }
            }
        }

        private void stopWebServer()
        {
            if (webServer != null)
            {
                webServer.stop();
                webServer = null;
            }
        }

        // 断开连接后弹出查找服务器界面
        private void showFindServer()
        {
            // Runs on a new thread because disconnectServer waits for the connector thread. The
            // activity launch is posted back afterwards and happens only if the device still has a
            // local address.
            new Thread()
            {
                @Override
                public void run()
                {
                    disconnectServer();
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (getLocalAddress() != null)
                            {
                                Intent i = new Intent(RemoteControlService.this.getApplicationContext(), FindServerActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                RemoteControlService.this.startActivity(i);
                            }
                        }
                    });
                }
            }.start();
        }

        private void showForegroundNotification()
        {
            Context ctx = RemoteControlService.this.getApplicationContext();
            Intent messageIntent = new Intent(homeAction);
            // The notification fires the private homeAction broadcast rather than an activity, so
            // stopReceiver decides what to launch; FLAG_IMMUTABLE keeps the intent unchangeable by
            // others.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, messageIntent, PendingIntent.FLAG_IMMUTABLE);

            String title = RemoteControlService.this.getString(AppResources.string.rentevio__notification_title);
            String message = RemoteControlService.this.getString(AppResources.string.rentevio__notification_content) + getServerName();
            Notification.Builder builder = new Notification.Builder(ctx)
                    .setSmallIcon(AppResources.drawable.notification_icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setTicker(message)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis());
            // Android 8.0 (API 26) and later require a channel; older versions ignore it, so it is
            // set only there.
            if (Build.VERSION.SDK_INT >= 26)
            {
                builder.setChannelId(AppConfig.getChannelId());
            }
            Notification notification = builder.build();
            // These flags keep the notification from being swiped away while the session runs.
            notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT; // 无法删除
            // Uses the package-derived id, so each call replaces the same notification rather than
            // adding another.
            RemoteControlService.this.startForeground(notificationId, notification);
        }

        /**
         * Passing true also removes the notification; it is called from both onStopped and
         * onDestroyed.
         */
        private void stopForegroundNotification()
        {
            RemoteControlService.this.stopForeground(true);
        }

        /**
         * Lets the UI stop the file manager early; onStopped stops it again, and
         * onFirstClientReady restarts it.
         */
        @Override
        public void stopFileManager()
        {
            fileManager.stop();
        }

    }

    /**
     * Each call builds a fresh ClientSession, which registers its screen receiver and screen
     * buffer in its constructor and releases them only in onDestroyed.
     */
    @Override
    protected Session createSession(Context context)
    {
        return new ClientSession(context);
    }

}
