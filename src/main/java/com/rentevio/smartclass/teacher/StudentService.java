/*
 * Keeps a teacher-side classroom connection alive inside an Android service and turns server
 * messages into local class state. StudentBinder starts a ConnectThread, which opens a Client,
 * waits until it is connected and registers as a teacher. A session-info reply sends the teacher
 * profile and starts the class modules and the ongoing notification. Roster messages then build
 * the shared students list and notify listeners, and heartbeats run a foreground-app check that
 * locks or unlocks through LockController. Failed or dropped connections are torn down and, in
 * most cases, a server rediscovery runs three seconds later while no class is running.
 */
package com.rentevio.smartclass.teacher;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.android.grafika.CameraLiveActivity;
import com.rentevio.common.util.FileUtils;
import com.rentevio.common.util.LockSettings;
import com.rentevio.ik.AppConfig;
import com.rentevio.ik.CaptureActivityAnyOrientation;
import com.rentevio.ik.Controller;
import com.rentevio.ik.FindServerActivity;
import com.rentevio.ik.SettingsActivity;
import com.rentevio.ik.fm.FileViewer;
import com.rentevio.smartclass.msg.MsgClearStudentRoster;
import com.rentevio.smartclass.msg.MsgHDHeartbeat;
import com.rentevio.smartclass.msg.MsgHDRegisterInfo;
import com.rentevio.smartclass.msg.MsgHDSessionInfo;
import com.rentevio.smartclass.msg.MsgHDTeacherInfo;
import com.rentevio.smartclass.msg.MsgRemoveStudent;
import com.rentevio.smartclass.msg.MsgStudentRoster;
import com.rentevio.smartclass.msg.MsgUpdateStudentInfo;
import com.rentevio.smartclass.teacher.album.ImagePicker;
import com.rentevio.smartclass.teacher.module.ButtonModule;
import com.rentevio.smartclass.teacher.module.GalleryModule;
import com.rentevio.smartclass.teacher.module.Module;
import com.rentevio.smartclass.teacher.profile.TeacherProfile;
import com.network.core.Client;
import com.network.core.Connection;
import com.network.core.ConnectionListener;
import com.network.core.ConnectionService;
import com.network.core.MessageHandler;
import com.network.core.Session;
import com.network.core.message.MsgBase;
import com.sddkt.smartclass.teacher.R;
import com.soundcloud.android.crop.CropImageActivity;
import com.soundcloud.android.crop.ImageProcActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class StudentService extends ConnectionService {

    /**
     * Computed once when the class loads by truncating System.nanoTime() to an int, so the value
     * differs between processes; startForeground uses it, and stopForeground(true) needs no id.
     */
    private static final int notificationId = (int) System.nanoTime();

    /**
     * Called only from startClass; it builds an ongoing notification whose tap relaunches
     * MainActivity and promotes the service to the foreground.
     */
    private void showForegroundNotification() {
        Context c = getApplicationContext();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // An explicit component plus the launcher action and category make the tap behave like
        // opening the app from its icon, and SINGLE_TOP reuses an instance already on top.
        intent.setComponent(new ComponentName(App.getInstance().getPackageName(), MainActivity.class.getName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Android 12 and later require every PendingIntent to declare its mutability, and this
        // intent never needs changing.
        PendingIntent pendingIntent = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        String text = getString(R.string.teacher_notification_content);

        Notification.Builder builder = new Notification.Builder(c)
                .setSmallIcon(R.mipmap.notification_icon)
                .setContentTitle(getString(R.string.teacher_notification_title)).setContentText(text)
                .setTicker(text).setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis());

        // From Android O on, a notification without a channel is not shown, so the app-wide
        // channel id is attached there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(AppConfig.getNotificationChannelId());
        }

        Notification notification = builder.build();
        // Assigning the field replaces any flags the builder set; ongoing plus no-clear keeps the
        // user from swiping it away while a class runs.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        startForeground(StudentService.notificationId, notification);
    }

    private void hideForegroundNotification() {
        // Passing true also removes the notification shown by showForegroundNotification.
        stopForeground(true);
    }

    @Override
    protected ConnectionService.ServiceBinder createBinder(Context context) {
        return new StudentBinder(context);
    }

    @Override
    public void onCreate() {
        Log.d(getClass().getSimpleName(), "学生端控制服务已连接！");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(getClass().getSimpleName(), "学生端控制服务断开！");
    }

    /**
     * Single-use connection worker: start launches at most one thread per instance because started
     * is never reset, and after stop the instance has no binder and must be replaced.
     */
    private static class ConnectThread implements Runnable {

        private String serverAddress;
        private int serverPort;
        private Thread thread;
        /**
         * Atomic flags because the caller's thread writes them in start and stop while the worker
         * thread reads them in run.
         */
        private AtomicBoolean started = new AtomicBoolean(false);
        private AtomicBoolean stopped = new AtomicBoolean(false);
        private Client client;
        private StudentBinder binder;

        ConnectThread(StudentBinder binder, String address, int port) {
            this.binder = binder;
            serverAddress = address;
            serverPort = port;
        }

        void start() {
            if (!started.get()) {
                started.set(true);
                thread = new Thread(this);
                thread.start();
            }
        }

        /**
         * Does nothing if start was never called. Setting stopped first lets the wait loop in run
         * exit. Detaching the handler and listener after close keeps further callbacks from
         * reaching the binder. The binder's connection is cleared only after the worker has
         * finished.
         */
        void stop() {
            if (started.get()) {
                stopped.set(true);
                if (client != null) {
                    client.close();
                    client.setMessageHandler((MessageHandler) null);
                    client.setConnectionListener((ConnectionListener) null);
                    client = null;
                }
                try {
                    // Blocks the caller until run returns, which takes at most about one 5 ms poll
                    // after stopped is set.
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                thread = null;
                binder.clearConnection();
                binder = null;
            }
        }

        @Override
        public void run() {
            // The binder is wired in as message handler and connection listener before connect, so
            // it receives every event of this connection, including a failed attempt.
            client = new Client(serverAddress, serverPort);
            client.init();
            client.setMessageHandler((MessageHandler) binder);
            client.setConnectionListener((ConnectionListener) binder);
            client.connect();

            // 等待连接建立，或被停止
            while (!stopped.get()) {
                try {
                    // Polls every 5 ms rather than blocking, so a stop request is noticed quickly
                    // even while the connection is still pending.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Reads the field into a local because stop may null it from another thread
                // between the check and the isConnected call.
                final Client client = this.client;
                if (client != null && client.isConnected()) {
                    break;
                }
            }

            // 未被停止时注册为老师端
            if (!stopped.get()) {
                // Registration happens only after the connection is attached to the binder, so the
                // server's session-info reply arrives at a binder that can answer it.
                binder.setConnection((Connection) client);

                MsgHDRegisterInfo info = new MsgHDRegisterInfo();
                info.userType = MsgHDRegisterInfo.USER_TYPE_TEACHER;
                // The binder's unique id is sent as text so the server can tell this teacher
                // device apart across reconnects.
                info.uniqueId = String.valueOf(binder.getUniqueId());

                binder.send(null, info);
            }
        }
    }

    /**
     * Service binder that owns class state, reacts to connection events through ConnectionListener
     * and serves the UI through TeacherConnection's toggles, gallery and listener registration.
     */
    private class StudentBinder extends ConnectionService.ServiceBinder implements ConnectionListener, TeacherConnection {

        /**
         * Filled and changed only by tasks posted from onMessage and by endClass and release;
         * listeners get this same list reference, not a copy.
         */
        private final List<Student> students = new ArrayList<>();
        /**
         * Posted on the AppConfig handler by scheduleDiscovery. It reconnects to the controller's
         * current server address, but only when no class is running and the address is neither
         * null nor empty.
         */
        private final Runnable serverDiscoveryTask = new Runnable() {
            @Override
            public void run() {
                Controller controller = AppConfig.getController();
                String server = controller != null ? controller.getServerAddress() : null;
                if (!classRunning && !TextUtils.isEmpty(server))
                    connect(server);
            }
        };

        /**
         * Runs once per heartbeat while monitoring and decides from the device's top task whether
         * the screen should be locked.
         */
        private final Runnable foregroundCheckTask = new Runnable() {

            // Both lists are built lazily on the first check and reused for every later heartbeat.
            private List<String> allowedActivities;
            private List<String> cameraPackages;

            @Override
            public void run() {
                boolean lock;
                // 前台界面不在允许范围内时锁定
                if (LockSettings.isStrictMode(getContext())) {
                    ActivityManager am = (ActivityManager) StudentService.this.getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningTaskInfo> tasks;
                    // getRunningTasks(1) returns at most one task; a missing ActivityManager, a
                    // null result or an empty list all fall through to locking.
                    if (am != null && (tasks = am.getRunningTasks(1)) != null && tasks.size() == 1) {
                        ActivityManager.RunningTaskInfo rti = tasks.get(0);
                        if (allowedActivities == null) {
                            allowedActivities = new ArrayList<>(12);
                            allowedActivities.add(FileViewer.class.getName());
                            allowedActivities.add(SettingsActivity.class.getName());
                            allowedActivities.add(FindServerActivity.class.getName());
                            allowedActivities.add(CameraLiveActivity.class.getName());
                            allowedActivities.add(CaptureActivityAnyOrientation.class.getName());
                            allowedActivities.add(ReviewActivity.class.getName());
                            allowedActivities.add(ImagePicker.class.getName());
                            allowedActivities.add(ImageProcActivity.class.getName());
                            allowedActivities.add(CropImageActivity.class.getName());
                        }
                        // Compares the fully qualified class name, so another activity that shares
                        // a simple name does not match.
                        lock = !allowedActivities.contains(rti.topActivity.getClassName());
                    } else {
                        lock = true;
                    }
                } else {
                    // Non-strict mode locks unless the top task's package is one of the two camera
                    // packages listed below; a missing manager or an empty task list also locks.
                    ActivityManager am = (ActivityManager) StudentService.this.getSystemService(Context.ACTIVITY_SERVICE);
                    if (am != null) {
                        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                        lock = tasks == null || (tasks.size() != 1);
                        if (!lock) {
                            ActivityManager.RunningTaskInfo rti = tasks.get(0);
                            if (cameraPackages == null) {
                                cameraPackages = new ArrayList<>(4);
                                cameraPackages.add("com.android.camera");
                                cameraPackages.add("com.android.camera2");
                            }
                            lock = !cameraPackages.contains(rti.topActivity.getPackageName());
                        }
                    } else {
                        lock = true;
                    }
                }
                // Lock or unlock is applied on every heartbeat, even when the decision has not
                // changed since the last one.
                if (lock) {
                    lockController.lock();
                } else {
                    lockController.unlock();
                }
            }
        };

        /**
         * Generated once in sendTeacherInfo and reused on reconnect; onClientDisconnected clears
         * it unless the reason is 1, so the next class gets a new id.
         */
        private String courseSession;
        /**
         * The current connection worker. It is replaced in connect and cleared in disconnect, both
         * synchronized on this binder.
         */
        private ConnectThread connectTask;
        /**
         * Set by the session-info task and cleared in endClass.
         */
        private MsgHDSessionInfo sessionInfo;
        private MonitorListener listener;
        /**
         * Set when the first non-null roster arrives and cleared in stopMonitoring; onMessage
         * drops heartbeats while it is false.
         */
        private boolean monitoring;
        /**
         * Once true, connect returns at once. It is set by release and by the shutdown or reboot
         * broadcast and never reset.
         */
        private boolean destroyed;
        /**
         * Makes startClass and endClass run only on a real change of state, and keeps
         * serverDiscoveryTask from reconnecting during a class.
         */
        private boolean classRunning;
        private final List<Module> modules;
        private final ButtonModule buttonModule;
        private final GalleryModule galleryModule;
        private final LockController lockController;
        private final List<StudentListener> listeners;

        private final BroadcastReceiver shareReceiver;

        StudentBinder(Context context) {
            super(context);

            // The ButtonModule callback refreshes this controller whenever a button state changes.
            lockController = new LockController(context);
            listeners = new ArrayList<>(4);
            modules = new ArrayList<>(8);

            // Modules are started and stopped in list order: gallery first, then buttons.
            galleryModule = new GalleryModule();
            modules.add(galleryModule);

            buttonModule = new ButtonModule(new ButtonModule.Callback() {
                @Override
                public void onChanged() {
                    lockController.refresh();
                }
            });
            modules.add(buttonModule);

            // Each module is registered with the base binder as a handler.
            for (Module m : modules) {
                registerHandler(m);
            }

            // One receiver handles both device shutdown or reboot and the in-app file-share
            // action.
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SHUTDOWN);
            filter.addAction(Intent.ACTION_REBOOT);
            filter.addAction("com.rentevio.ik.Share.files");
            shareReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The share action opens FileSendDialog with the broadcast's url array.
                    // NEW_TASK is required because the start comes from a receiver context, not an
                    // activity.
                    if ("com.rentevio.ik.Share.files".equals(intent.getAction())) {
                        Intent i = new Intent(context, FileSendDialog.class);
                        i.putExtra("urls", intent.getStringArrayExtra("urls"));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    } else {
                        // 关机、重启
                        destroyed = true;
                        // destroyed is set before disconnecting so that no pending discovery can
                        // reconnect during shutdown.
                        disconnect();
                    }
                }
            };
            // On API 33 and above an exported flag is required; NOT_EXPORTED limits the share
            // action to this app. Below it a signature permission, which the system holds too,
            // does the same.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                StudentService.this.registerReceiver(shareReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                StudentService.this.registerReceiver(shareReceiver, filter,
                        StudentService.this.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
        }

        /**
         * Flips one button: an active button is deactivated and an inactive one activated, with
         * this binder passed to the module. Every toggle method below goes through here.
         */
        private void toggleButton(ButtonModule.ButtonType buttonType) {
            if (buttonModule.isActive(buttonType)) {
                buttonModule.deactivate(this, buttonType);
            } else {
                buttonModule.activate(this, buttonType);
            }
        }

        @Override
        public void toggleLock() {
            toggleButton(ButtonModule.ButtonType.ButtonLock);
        }

        @Override
        public boolean isLockOn() {
            // State is read back from ButtonModule, so each is...On method reports the module's
            // current view rather than a separate local flag.
            return buttonModule.isActive(ButtonModule.ButtonType.ButtonLock);
        }

        @Override
        public void toggleTest() {
            toggleButton(ButtonModule.ButtonType.ButtonTest);
        }

        @Override
        public boolean isTestOn() {
            return buttonModule.isActive(ButtonModule.ButtonType.ButtonTest);
        }

        @Override
        public void toggleRace() {
            toggleButton(ButtonModule.ButtonType.ButtonRace);
        }

        @Override
        public boolean isRaceOn() {
            return buttonModule.isActive(ButtonModule.ButtonType.ButtonRace);
        }

        @Override
        public void toggleRandom() {
            toggleButton(ButtonModule.ButtonType.ButtonRandom);
        }

        @Override
        public boolean isRandomOn() {
            return buttonModule.isActive(ButtonModule.ButtonType.ButtonRandom);
        }

        @Override
        public void toggleDesktopLive() {
            toggleButton(ButtonModule.ButtonType.ButtonDesktopLive);
        }

        @Override
        public boolean isDesktopLiveOn() {
            return buttonModule.isActive(ButtonModule.ButtonType.ButtonDesktopLive);
        }

        @Override
        public void openGallery() {
            // Opens the gallery module with the Gallery content source, using this binder as the
            // connection.
            galleryModule.open(this, QAActivity.ContentSource.Gallery);
        }

        /**
         * Runs on a new thread because disconnect joins the connection worker. removeCallbacks
         * before postDelayed keeps at most one discovery pending, 3000 ms after the most recent
         * call.
         */
        private void scheduleDiscovery(final boolean schedule) {
            new Thread() {
                @Override
                public void run() {
                    disconnect();

                    if (schedule) {
                        AppConfig.getHandler().removeCallbacks(serverDiscoveryTask);
                        AppConfig.getHandler().postDelayed(serverDiscoveryTask, 3000);
                    }
                }
            }.start();
        }

        @Override
        public void onClientConnected(String address) {
            Log.d(getClass().getSimpleName(), "onClientConnected()");
        }

        @Override
        public void onConnectionAborted() {
            // An aborted connection is torn down without scheduling rediscovery.
            scheduleDiscovery(false);
        }

        @Override
        public void onConnectFailed(String address) {
            // A failed connect is torn down and retried through discovery three seconds later.
            scheduleDiscovery(true);
        }

        @Override
        public void onClientDisconnected(String address, int reason) {
            Log.d(getClass().getSimpleName(), "onClientDisconnected()");
            // For example, reason 0 clears the course session with no retry, reason 1 keeps the
            // session and retries, and any other value clears it and retries.
            if (reason != 1) {
                courseSession = null;
                Log.i(getClass().getSimpleName(), "结束上课.");
            }
            if (reason != 0) {
                scheduleDiscovery(true);
            }
        }

        /**
         * Linear search by id using equals on each stored id; returns null when nothing matches.
         */
        private Student findStudent(String id) {
            for (Student student : students) {
                if (student.getId().equals(id)) {
                    return student;
                }
            }
            return null;
        }

        @Override
        protected void onMessage(Session ctx, String address, MsgBase m) {
            // Known messages become a Runnable handed to ctx.post instead of changing state here;
            // anything else goes to the base class and returns early, so no null task is ever
            // posted.
            final Runnable task;
            if (m instanceof MsgHDHeartbeat) {
                // Heartbeats before the roster loads or after a class ends are dropped, so the
                // lock check runs only while monitoring.
                if (!monitoring) return;
                task = foregroundCheckTask;
            } else if (m instanceof MsgHDSessionInfo) {
                Log.d("StudentControlBinder", "验证用户通过");
                final MsgHDSessionInfo sessionMsg = (MsgHDSessionInfo) m;
                task = new Runnable() {
                    @Override
                    public void run() {
                        // The order matters: the session is stored, then teacher info is sent, and
                        // only then do the modules start and the notification appear.
                        sessionInfo = sessionMsg;
                        sendTeacherInfo();
                        startClass();
                    }
                };
            } else if (m instanceof MsgStudentRoster) {
                final MsgStudentRoster rosterMsg = (MsgStudentRoster) m;
                task = new Runnable() {
                    @Override
                    public void run() {
                        MsgStudentRoster.Student[] ss = rosterMsg.students;
                        // Roster entries are appended without checking for ids already present, so
                        // repeated rosters rely on MsgClearStudentRoster to empty the list first.
                        // A null array leaves everything untouched, including monitoring.
                        if (ss != null) {
                            for (MsgStudentRoster.Student s : ss) {
                                Student student = new Student(s.id, s.name);
                                student.online = s.online;
                                if (s.photo != null) student.setPhoto(s.photo);
                                students.add(student);
                            }
                            Log.i(StudentService.class.getSimpleName(), "加载学生数据");
                            for (StudentListener l : listeners) {
                                l.onStudentsChanged(StudentBinder.this, students);
                            }
                            Controller controller = AppConfig.getController();
                            if (controller != null) controller.onStudentsLoaded();
                            // Monitoring, and with it the heartbeat lock checks, starts only after
                            // the first non-null roster.
                            startMonitoring();
                        }
                    }
                };
            } else if (m instanceof MsgClearStudentRoster) {
                task = new Runnable() {
                    @Override
                    public void run() {
                        students.clear();
                        Log.i(StudentService.class.getSimpleName(), "清空学生数据");
                        for (StudentListener l : listeners) {
                            l.onStudentsChanged(StudentBinder.this, students);
                        }
                    }
                };
            } else if (m instanceof MsgUpdateStudentInfo) {
                final MsgUpdateStudentInfo updateMsg = (MsgUpdateStudentInfo) m;
                task = new Runnable() {
                    @Override
                    public void run() {
                        // For a known id, name and photo change only when sent as non-null. A
                        // changed online flag fires online or offline callbacks, and an unchanged
                        // one fires onStudentUpdated. An unknown id is added and reported through
                        // onStudentOnline whatever its online value.
                        Student student = findStudent(updateMsg.id);
                        if (student != null) {
                            if (updateMsg.name != null) student.setName(updateMsg.name);
                            if (updateMsg.photo != null) {
                                student.setPhoto(updateMsg.photo);
                            }
                            if (student.online != updateMsg.online) {
                                student.online = updateMsg.online;
                                if (student.online) {
                                    Log.i(StudentService.class.getSimpleName(), updateMsg.name + "上线");
                                    for (StudentListener lis : listeners) {
                                        lis.onStudentOnline(StudentBinder.this, student);
                                    }
                                } else {
                                    Log.i(StudentService.class.getSimpleName(), updateMsg.name + "下线");
                                    for (StudentListener lis : listeners) {
                                        lis.onStudentOffline(StudentBinder.this, student);
                                    }
                                }
                            } else {
                                Log.i(StudentService.class.getSimpleName(), updateMsg.id + "更新信息");
                                for (StudentListener lis : listeners) {
                                    lis.onStudentUpdated(StudentBinder.this, student);
                                }
                            }
                        } else {
                            student = new Student(updateMsg.id, updateMsg.name);
                            student.online = updateMsg.online;
                            if (updateMsg.photo != null) student.setPhoto(updateMsg.photo);
                            students.add(student);
                            Log.i(StudentService.class.getSimpleName(), updateMsg.name + "上线");
                            for (StudentListener lis : listeners) {
                                lis.onStudentOnline(StudentBinder.this, student);
                            }
                        }
                    }
                };
            } else if (m instanceof MsgRemoveStudent) {
                final MsgRemoveStudent removeMsg = (MsgRemoveStudent) m;
                task = new Runnable() {
                    @Override
                    public void run() {
                        // An unknown id is ignored; otherwise the student is removed and listeners
                        // get the whole updated list.
                        Student student = findStudent(removeMsg.id);
                        if (student != null) {
                            students.remove(student);
                            Log.i(StudentService.class.getSimpleName(), "删除学生" + student.getName());
                            for (StudentListener lis : listeners) {
                                lis.onStudentsChanged(StudentBinder.this, students);
                            }
                        }
                    }
                };
            } else {
                super.onMessage(ctx, address, m);
                return;
            }
            ctx.post(task);
        }

        @Override
        public synchronized void connect(String serverAddress) {
            // After release or shutdown, connection requests are silently ignored.
            if (destroyed) return;

            // A request for the address already in use does nothing. Failure paths call disconnect
            // first and null connectTask, so a retry to the same address still starts a new
            // worker.
            if (connectTask == null || !connectTask.serverAddress.equals(serverAddress)) {
                if (connectTask != null) {
                    // The old worker is stopped and joined while this binder's lock is held, so
                    // concurrent connect and disconnect calls wait for it.
                    connectTask.stop();
                    connectTask = null;
                }
                // Every server is reached on this fixed port; only the address comes from the
                // caller.
                connectTask = new ConnectThread(this, serverAddress, 39108);
                connectTask.start();
            }
        }

        @Override
        public synchronized void disconnect() {
            // Safe to call repeatedly: with no worker it does nothing.
            if (connectTask != null) {
                connectTask.stop();
                connectTask = null;
            }
        }

        @Override
        protected void onStart() {
            super.onStart();
        }

        @Override
        public void release(Context context) {
            // destroyed is set first so nothing reconnects while the binder is being torn down;
            // the receiver is unregistered before the base class releases.
            destroyed = true;
            students.clear();
            listeners.clear();
            modules.clear();
            disconnect();
            StudentService.this.unregisterReceiver(shareReceiver);
            super.release(context);
        }

        @Override
        public void setMonitorListener(MonitorListener listener) {
            this.listener = listener;
        }

        @Override
        public void addStudentListener(StudentListener listener) {
            // A listener already present is skipped. A new one immediately receives the current
            // list before being added, so it starts in sync.
            if (listeners.contains(listener)) {
                return;
            }
            listener.onStudentsChanged(this, students);
            listeners.add(listener);
        }

        @Override
        public void removeStudentListener(StudentListener listener) {
            listeners.remove(listener);
        }

        @Override
        protected void onSessionClosed() {
            super.onSessionClosed();
            // Every closed session ends the class; endClass does nothing if no class was running.
            endClass();
        }

        /**
         * 开始上课
         */
        private void startClass() {
            // Only the first session-info per class starts modules and the notification. The
            // controller is told the class started only when Register.isRegistered() returns
            // false.
            if (!classRunning) {
                classRunning = true;
                Context context = StudentService.this.getApplicationContext();
                for (Module m : modules) {
                    m.start(context);
                }
                showForegroundNotification();

                if (!Register.isRegistered()) {
                    Controller controller = AppConfig.getController();
                    if (controller != null) {
                        controller.onClassStarted();
                    }
                }
            }
        }

        /**
         * 结束上课
         */
        private void endClass() {
            if (classRunning) {
                classRunning = false;
                // Clears the session info and roster, stops the modules, stops monitoring and
                // removes the notification, which lets discovery reconnect again.
                sessionInfo = null;
                students.clear();
                Context context = StudentService.this.getApplicationContext();
                for (Module m : modules) {
                    m.stop(context);
                }
                stopMonitoring();
                hideForegroundNotification();
            }
        }

        /**
         * 发送老师信息
         */
        private void sendTeacherInfo() {
            MsgHDTeacherInfo info = new MsgHDTeacherInfo();
            TeacherProfile config = TeacherProfile.getInstance();

            // The first call in a class creates a random UUID and logs the start; later calls,
            // such as after a reconnect with reason 1, resend the same id.
            String courseSession = this.courseSession != null ? this.courseSession : UUID.randomUUID().toString();
            if (this.courseSession == null) {
                this.courseSession = courseSession;
                Log.i(getClass().getSimpleName(), "开始上课...");
            }
            info.courseSession = courseSession;
            info.schoolId = config.getSchoolId();
            info.schoolName = config.getSchoolName();
            info.classId = config.getClassId();
            info.className = config.getClassName();
            info.teacherId = config.getTeacherId();
            info.name = config.getName();
            info.avatar = config.getAvatar();
            if (info.avatar != null && info.avatar.startsWith("file://")) {
                info.setData(FileUtils.readFile(new File(Uri.parse(info.avatar).getPath())));
                info.avatar = null;
            }
            send(null, info);
        }

        private void startMonitoring() {
            // The monitor listener hears only transitions, never repeated starts.
            if (!monitoring) {
                monitoring = true;
                if (listener != null) {
                    listener.onMonitoringStarted();
                }
            }
        }

        private void stopMonitoring() {
            if (monitoring) {
                // Unlocks before clearing the flag, so the device is not left locked once
                // heartbeat checks stop.
                lockController.unlock();
                monitoring = false;
                if (listener != null) {
                    listener.onMonitoringStopped();
                }
            }
        }
    }
}
