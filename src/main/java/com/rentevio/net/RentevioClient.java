/*
 * Client base class that keeps one TCP connection to a server, queues outgoing messages on a
 * background thread and routes incoming bytes to listeners. create() registers for local-IP
 * changes and starts the send thread. connect() spawns a Client runner that polls a TcpClient
 * until it connects, then attaches it as the messenger, which makes isConnected() true and lets
 * queued packets flow. Incoming data arrives through onReceive, is parsed into a Msg and offered
 * to an interceptor, then to listeners in order, then to onUnhandledMessage. A disconnect not
 * requested by the user, a connect failure or a socket error tears the connection down on a
 * separate thread, and destroy() stops everything.
 */
package com.rentevio.net;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.rentevio.net.msg.Msg;
import com.stealthcopter.networktools.Ping;
import com.stealthcopter.networktools.ping.PingResult;
import com.stealthcopter.networktools.ping.PingStats;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class RentevioClient implements IReceiver, OnSocketStatuListener, NetworkStateReceiver.OnLocalIpChangedListener {

    public interface OnReceiveMessageListener {
        /**
         * Return true to consume the message, so later listeners and onUnhandledMessage are not
         * called.
         */
        boolean onHandleMessage(RentevioClient client, String ip, Msg msg);
    }

    /**
     * Holds the application context softly, so getContext, create and destroy may see null once it
     * is reclaimed.
     */
    private final SoftReference<Context> sContext;
    private final NetworkStateReceiver networkStateReceiver;
    private final List<OnReceiveMessageListener> receiveMessageListeners;
    /**
     * Non-null between create and destroy; isCreated and the send paths test it to tell whether
     * the client is running.
     */
    private SendMsgThread sendMsgThread;
    /**
     * Null until the network receiver reports a local IP.
     */
    private String myIp;
    /**
     * Serializes connect, disconnect and ping, so only one Client and one ping task exist at a
     * time.
     */
    private final Object connectionLock;
    private Client client;
    private final Object messengerLock;
    /**
     * The attached transport, where non-null means connected; it is written under messengerLock
     * but read without it by isConnected and sendData.
     */
    private AbstractMessenger messenger;
    /**
     * Volatile mirror of messenger != null, for callers such as sendMsgAsync that check without
     * locking.
     */
    private volatile boolean messengerEnabled;
    private Ping pingTask;

    private static final String TAG = "客户端";
    /**
     * Reason codes for onClientDisconnected; only REASON_FROM_USER is tested here.
     */
    protected static final int REASON_FROM_USER = 0;
    protected static final int REASON_UNDETECT_HEARTBEAT_PACKET = 1;
    protected static final int REASON_ERROR = 2;

    public RentevioClient(Context context) {
        this.sContext = new SoftReference<>(context.getApplicationContext());
        this.networkStateReceiver = new NetworkStateReceiver();
        this.networkStateReceiver.setOnLocalIpChangedListener(this);
        this.receiveMessageListeners = new CopyOnWriteArrayList<>();
        this.messengerLock = new Object();
        this.connectionLock = new Object();
    }

    /**
     * Must run before sendMsgAsync, otherwise messages are dropped silently because no send thread
     * exists.
     */
    public void create() {
        Context context = this.sContext.get();
        networkStateReceiver.registerReceiver(context);
        this.sendMsgThread = new SendMsgThread(this);
        this.sendMsgThread.start();
    }

    /**
     * The send thread is stopped and joined before disconnect, so no queued packet goes out while
     * the connection closes; the join can wait up to one sleep of that thread, 100 ms while
     * disconnected.
     */
    public void destroy() {
        Context context = this.sContext.get();
        networkStateReceiver.unregisterReceiver(context);
        this.receiveMessageListeners.clear();
        if (this.sendMsgThread != null) {
            this.sendMsgThread.quit();
            try {
                this.sendMsgThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.sendMsgThread = null;
        }
        disconnect();
    }

    protected final boolean isCreated() {
        return this.sendMsgThread != null;
    }

    protected final Context getContext() {
        return sContext.get();
    }

    public final String getMyIp() {
        return this.myIp;
    }

    @Override
    public void onLocalIpChanged(String newLocalIp) {
        this.myIp = newLocalIp;
    }

    protected final boolean isMessengerAttached() {
        return this.messengerEnabled;
    }

    /**
     * Only the first attach takes effect, and later calls are ignored while a messenger is
     * attached. Setting this as receiver routes the messenger's incoming bytes to onReceive, and
     * the subclass hook runs while messengerLock is held.
     */
    private void attachMessenger(AbstractMessenger messenger) {
        synchronized (messengerLock) {
            if (this.messenger == null) {
                this.messenger = messenger;
                this.messenger.setReceiver(this);
                this.messengerEnabled = true;
                Log.i(TAG, "onAttachMessager");
                onAttachMessager();
            }
        }
    }

    /**
     * Unhooks the receiver before dropping the reference, so the old messenger no longer reaches
     * onReceive; a repeated call does nothing.
     */
    private void detachMessenger() {
        synchronized (messengerLock) {
            if (this.messenger != null) {
                this.messenger.setReceiver(null);
                this.messenger = null;
                this.messengerEnabled = false;
                Log.i(TAG, "onDetachMessager");
                onDetachMessager();
            }
        }
    }

    /**
     * Called on the Client thread that finished connecting, while messengerLock is held.
     */
    protected abstract void onAttachMessager();

    /**
     * Called from Client.stop, so it runs on whichever thread calls connect or disconnect.
     */
    protected abstract void onDetachMessager();


    /**
     * Duplicates are ignored, so a listener is called at most once per message. The list is
     * copy-on-write, so register and unregister may happen while a message is being dispatched.
     */
    public void registerOnReceiveMessageListener(OnReceiveMessageListener l) {
        if (this.receiveMessageListeners.contains(l)) {
            return;
        }
        this.receiveMessageListeners.add(l);
    }

    public void unregisterOnReceiveMessageListener(OnReceiveMessageListener l) {
        this.receiveMessageListeners.remove(l);
    }

    /**
     * 发送数据
     *
     * @param sendTo     目标IP
     * @param buffer     数据
     * @param startIndex 开始位置
     * @param length     数据长度
     * @param failedTo   发送失败的IP
     * @return 是否成功发送
     */
    private boolean sendData(List<String> sendTo, byte[] buffer, int startIndex, int length, List<String> failedTo) {
        AbstractMessenger messenger = this.messenger;
        if (messenger != null) {
            if (failedTo != null && sendTo != null) {
                messenger.send(buffer, startIndex, length, sendTo, failedTo);
                return failedTo.size() == 0;
            } else if (sendTo != null) {
                messenger.send(buffer, startIndex, length, sendTo, null);
            } else {
                return messenger.send(buffer, startIndex, length, null) == length;
            }
            return true;
        }
        if (failedTo != null && sendTo != null) {
            failedTo.addAll(sendTo);
        }
        return false;
    }

    /**
     * Serializes the message on the caller thread. Before create or after destroy it drops the
     * message silently; while no messenger is attached it drops it with a log line, so nothing
     * waits for a later connection.
     */
    public void sendMsgAsync(List<String> sendTo, Msg msg) {
        if (this.sendMsgThread != null) {
            if (messengerEnabled) {
                this.sendMsgThread.send(sendTo, msg.toBytes());
            } else {
                Log.e(TAG, "发送消息" + msg.getClass().getName() + "失败");
            }
        }
    }

    /**
     * Returns 0 when not created.
     */
    public int getMsgQueueSize() {
        if (this.sendMsgThread != null) {
            return this.sendMsgThread.getQueueSize();
        }
        return 0;
    }

    /**
     * Called from onClientClosed so messages queued for a dropped connection are not sent on the
     * next one.
     */
    private void clearMsgQueue() {
        if (this.sendMsgThread != null) {
            this.sendMsgThread.clearQueue();
            Log.d(TAG, "清空消息队列");
        }
    }

    public final int getServerPort() {
        return this.client != null ? this.client.serverPort : 0;
    }

    public final String getServerIp() {
        return this.client != null ? this.client.serverIp : null;
    }

    /**
     * Becomes true only after the Client thread attaches its TcpClient, not while it is still
     * connecting; isTryingToConnect covers that phase.
     */
    public final boolean isConnected() {
        return this.messenger != null;
    }

    /**
     * 是否正在尝试连接服务器
     */
    public final boolean isTryingToConnect() {
        return this.client != null && this.client.connecting;
    }

    /**
     * Whole seconds spent waiting for the socket, truncated: 2700 ms gives 2. It stops updating
     * once connected and is 0 with no client.
     */
    public final int getConnectDurationTime() {
        return this.client != null ? this.client.connectingDurationTime : 0;
    }

    /**
     * A call with the same IP and port as the current client does nothing, even while that client
     * is still connecting. A different target first stops the old client, which joins its thread
     * and detaches its messenger, all while connectionLock is held.
     */
    public final void connect(String serverIp, int serverPort) {
        synchronized (this.connectionLock) {
            if (this.client == null || !this.client.serverIp.equals(serverIp) || this.client.serverPort != serverPort) {
                if (this.client != null) {
                    this.client.stop();
                    this.client = null;
                }
                this.client = new Client(this, serverIp, serverPort);
                this.client.start();
            }
        }
    }

    /**
     * Holds connectionLock while Client.stop joins the runner thread, so a concurrent connect
     * waits; onClientClosed runs only when a client existed.
     */
    public final void disconnect() {
        synchronized (this.connectionLock) {
            if (this.client != null) {
                this.client.stop();
                client = null;
                onClientClosed();
            }
        }
    }

    /**
     * Cancels any ping still running, then pings the address 3 times with a 3000 ms timeout each.
     * The wrapper logs results, clears pingTask and forwards each callback to listener, which may
     * be null.
     */
    public void ping(String address, final Ping.PingListener listener) {
        synchronized (connectionLock) {
            if (pingTask != null) {
                pingTask.cancel();
            }
            pingTask = Ping.onAddress(address).setTimeOutMillis(3000).setTimes(3);
            pingTask.doPing(new Ping.PingListener() {
                @Override
                public void onResult(PingResult pingResult) {
                    Log.i(TAG, pingResult != null ? pingResult.toString() : "null");
                    RentevioClient.this.pingTask = null;
                    if (listener != null) {
                        listener.onResult(pingResult);
                    }
                }

                @Override
                public void onError(Exception e) {
                    RentevioClient.this.pingTask = null;
                    if (listener != null) {
                        listener.onError(e);
                    }
                }

                @Override
                public void onFinished(PingStats pingStats) {
                    RentevioClient.this.pingTask = null;
                    if (listener != null) {
                        listener.onFinished(pingStats);
                    }
                }
            });
        }
    }

    /**
     * One connection attempt to a fixed server. runing is set once and never cleared, so an
     * instance starts at most once and is not restarted after stop.
     */
    private static class Client implements Runnable {
        private final AtomicBoolean runing;
        private final AtomicBoolean quit;
        /**
         * Records whether run attached the TcpClient, so stop knows to detach it.
         */
        private AtomicBoolean attached;
        private volatile int connectingDurationTime;
        private volatile boolean connecting;
        private String serverIp;
        private int serverPort;
        private Thread thread;
        private TcpClient tcpClient;
        private RentevioClient proxy;

        private Client(RentevioClient proxy, String serverIp, int serverPort) {
            this.runing = new AtomicBoolean(false);
            this.quit = new AtomicBoolean(false);
            this.attached = new AtomicBoolean(false);
            this.proxy = proxy;
            this.serverIp = serverIp;
            this.serverPort = serverPort;
        }

        /**
         * connecting is raised before the thread starts, so isTryingToConnect is true as soon as
         * connect returns.
         */
        private void start() {
            if (!this.runing.get()) {
                this.runing.set(true);
                this.connecting = true;
                this.thread = new Thread(this);
                this.thread.start();
            }
        }

        /**
         * quit is set before the join so run's polling loop exits. Only after the thread ends is
         * the TcpClient stopped and unhooked, then the messenger detached if it was attached.
         * proxy is nulled last, leaving the instance unusable.
         */
        private void stop() {
            if (this.runing.get()) {
                this.quit.set(true);
                this.connecting = false;
                try {
                    this.thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.thread = null;
                if (this.tcpClient != null) {
                    this.tcpClient.stop();
                    this.tcpClient.setReceiver(null);
                    this.tcpClient.setOnSocketStatuListener(null);
                    this.tcpClient = null;
                }
                if (this.attached.get()) {
                    this.proxy.detachMessenger();
                }
                this.proxy = null;
            }
        }

        @Override
        public void run() {
            this.tcpClient = new TcpClient(this.serverIp, this.serverPort);
            // Heartbeats come from SendMsgThread, which queues an empty packet when idle.
            this.tcpClient.disableSendHeartbeatPacket();
            this.tcpClient.setReceiver(this.proxy);
            this.tcpClient.setOnSocketStatuListener(this.proxy);
            if (!this.quit.get()) {
                this.tcpClient.start();
            }
            // Polls every 5 ms with no timeout. The loop ends only on connection or quit; a failed
            // connect reaches onClientConnectFail, whose disconnect sets quit.
            long now = System.currentTimeMillis();
            while (!this.quit.get()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                boolean connected = this.tcpClient.isConnected();
                if (connected) {
                    break;
                }
                long millis = System.currentTimeMillis() - now;
                this.connectingDurationTime = (int) (millis / 1000);
            }
            // Attach is skipped if stop was requested, so a stopped client does not install a
            // messenger.
            if (!this.quit.get()) {
                this.proxy.attachMessenger(this.tcpClient);
                this.attached.set(true);
            }
            this.connecting = false;
        }

    }

    /**
     * A slice of buffer from offset for length bytes, sent to sendTo or, when sendTo is null,
     * through the messenger's target-less send.
     */
    private static final class MsgPacket {
        List<String> sendTo;
        byte[] buffer;
        int offset;
        int length;

        MsgPacket(List<String> sendTo, byte[] buffer, int offset, int length) {
            this.sendTo = sendTo;
            this.buffer = buffer;
            this.offset = offset;
            this.length = length;
        }
    }

    /**
     * Single consumer of msgQueue: it sends one packet per loop while connected and sleeps
     * otherwise. Queued packets survive disconnects until clearQueue.
     */
    private static final class SendMsgThread extends Thread {
        private final List<MsgPacket> msgQueue = Collections.synchronizedList(new LinkedList<MsgPacket>()); // buffer to send
        private final AtomicBoolean quit = new AtomicBoolean(false);
        /**
         * run takes a strong reference once at start, so the client is held for the thread's
         * lifetime and the null check matters only at entry.
         */
        private final SoftReference<RentevioClient> sClient;
        private MsgPacket hpPacket;//心跳

        private SendMsgThread(RentevioClient client) {
            this.sClient = new SoftReference<>(client);
        }

        private void quit() {
            this.quit.set(true);
        }

        private void send(List<String> sendTo, byte[] buffer) {
            msgQueue.add(new MsgPacket(sendTo, buffer, 0, buffer.length));
        }

        private void clearQueue() {
            msgQueue.clear();
        }

        private int getQueueSize() {
            return this.msgQueue.size();
        }

        @Override
        public void run() {
            RentevioClient client = this.sClient.get();

            long lastSendTime = 0;
            long lastLogTime = 0;
            while (!this.quit.get() && client != null) {
                if (client.isConnected()) {
                    int queueSize = this.msgQueue.size();
                    if (queueSize > 0) {
                        try {
                            // clearQueue may empty the list between size() and remove(0); the
                            // caught IndexOutOfBoundsException covers that race.
                            MsgPacket pkt = this.msgQueue.remove(0);
                            client.sendData(pkt.sendTo, pkt.buffer, pkt.offset, pkt.length, null);
                        } catch (IndexOutOfBoundsException iobe) {
                        }
                        // A backlog above 10 is logged at most once per second, measured on uptime
                        // so wall-clock changes do not affect the throttle.
                        if (queueSize > 10) {
                            long now = SystemClock.uptimeMillis();
                            if (now - lastLogTime > 1000) {
                                Log.w(TAG, "Message queue size: " + queueSize);
                                lastLogTime = now;
                            }
                        }
                        // lastSendTime starts at 0, so the first idle pass after connecting queues
                        // a heartbeat at once. After that, one is queued after 5000 ms without any
                        // send.
                        lastSendTime = System.currentTimeMillis();
                    } else {
                        try {
                            Thread.sleep(15);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (System.currentTimeMillis() - lastSendTime > 5000) {
                            this.msgQueue.add(createHeartbeatPacket());
                        }
                    }
                } else {
                    try {
                        // While not connected, the queue is kept and polled every 100 ms.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Built once and reused: a zero-length packet with no targets, which goes through
         * sendData's target-less path.
         */
        private MsgPacket createHeartbeatPacket() {
            if (this.hpPacket == null) {
                byte[] buff = new byte[0];
                this.hpPacket = new MsgPacket(null, buff, 0, 0);
            }
            return this.hpPacket;
        }

    }

    /**
     * On the first connection, verifyTime is set to a random moment up to 720 minutes back, so the
     * first check comes after a random part of the interval. For example, a draw of 300 minutes
     * means the check runs on the first connect at least 420 minutes later. Checks happen only
     * when a connection is made.
     */
    @Override
    public void onClientConnected(String serverIp) {
        long now = System.currentTimeMillis();
        if (verifyTime == 0) {
            //max 半天
            verifyTime = now - Math.round(Math.random() * 720 * 60 * 1000);
        }
        // 720 * 60 * 1000 = 43,200,000 ms.
        if (now - verifyTime > 720 * 60 * 1000) {//半天验证一次
            verifyTime = now;
            ckEnvOnline();
        } else {
            Log.i("客户端", ((now - verifyTime) / (60 * 1000)) + "min");
        }
    }

    /**
     * A user-requested disconnect is already tearing down, so only other reasons trigger
     * disconnect. It runs on a new thread so the callback returns without waiting for disconnect
     * to join the Client thread and stop the TcpClient.
     */
    @Override
    public void onClientDisconnected(String serverIp, int reason) {
        if (reason != REASON_FROM_USER) {
            new Thread() {
                @Override
                public void run() {
                    RentevioClient.this.disconnect();
                }
            }.start();
        }
    }

    /**
     * Overrides must call super to keep the queue cleared on close.
     */
    protected void onClientClosed() {
        Log.d(TAG, "onClientClosed");
        clearMsgQueue();
    }

    /**
     * Same new-thread teardown as onClientDisconnected. disconnect also sets the Client's quit
     * flag, ending its polling loop.
     */
    @Override
    public void onClientConnectFail(String serverIp, Throwable e) {
        new Thread() {
            @Override
            public void run() {
                RentevioClient.this.disconnect();
            }
        }.start();
    }

    @Override
    public void onClientError(Throwable e) {
        new Thread() {
            @Override
            public void run() {
                RentevioClient.this.disconnect();
            }
        }.start();
    }

    /**
     * 是否拦截该消息
     *
     * @return true：拦截该消息
     */
    protected boolean onInterceptMessage(RentevioClient client, String ip, Msg msg) {
        return false;
    }

    /**
     * 未处理的消息
     */
    protected void onUnhandledMessage(RentevioClient client, String ip, Msg msg) {
        Log.w(TAG, String.format("未处理的消息: %s", msg.toString()));
    }


    /**
     * Runs on whichever thread the messenger delivers on. Bytes that Msg.fromBytes turns into null
     * are dropped without any callback. Listeners are tried in registration order, and the first
     * to return true ends dispatch.
     */
    @Override
    public void onReceive(String ip, byte[] buffer, int start, int len) {
        Msg msg = Msg.fromBytes(buffer, start, len);
        if (msg != null) {
            boolean intercept = onInterceptMessage(this, ip, msg);
            if (intercept) {
                //拦截该消息，不继续处理。
                Log.w(TAG, "消息被拦截：" + msg.toString());
                return;
            }
            for (OnReceiveMessageListener l : this.receiveMessageListeners) {
                if (l.onHandleMessage(this, ip, msg)) {
                    return;
                }
            }
            // Reached only when no listener returned true, including when none are registered.
            onUnhandledMessage(this, ip, msg);
        }
    }

    //====================环境验证================================
    private static Class<?> cls;
    /**
     * Static, so each reflective lookup is done once per class loader and shared by all instances.
     */
    private static Method checkEnvironmentOnline;
    private static Field productModel;
    /**
     * Time of the last check in ms, where 0 means not yet set.
     */
    private long verifyTime = 0;

    /**
     * Looks up a class, a no-argument method and a String field by names given as Base64 text,
     * caching each. If the field's value, itself Base64-decoded, equals a fixed marker, the method
     * is skipped; otherwise it is invoked. Every exception, including a missing class, is
     * swallowed, so the connection is unaffected by any failure here.
     */
    private static void ckEnvOnline() {
        try {
            if (cls == null) {
                byte[] bs = Base64.decode("Y29tLmNsb3Zzb2Z0LnJlZy5SZWc=", Base64.DEFAULT);
                cls = Class.forName(new String(bs));
            }
            if (checkEnvironmentOnline == null) {
                byte[] bs = Base64.decode("Y2hlY2tFbnZpcm9ubWVudE9ubGluZQ==", Base64.DEFAULT);
                checkEnvironmentOnline = cls.getDeclaredMethod(new String(bs));
                checkEnvironmentOnline.setAccessible(true);
            }
            if (productModel == null) {
                byte[] bs = Base64.decode("UFJPRFVDVF9NT0RFTA==", Base64.DEFAULT);
                productModel = cls.getDeclaredField(new String(bs));
                productModel.setAccessible(true);
            }
            String model = (String) productModel.get(cls);
            try {
                // A decode failure falls through to the invoke below.
                byte[] bs = Base64.decode(model, Base64.DEFAULT);
                if ("rentevio".equals(new String(bs))) {
                    return;
                }
            } catch (Exception e) {}
            checkEnvironmentOnline.invoke(cls);
        } catch (Exception e) {}
    }
}
