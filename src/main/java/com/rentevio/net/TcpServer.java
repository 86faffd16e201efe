/*
 * Runs a non-blocking NIO TCP server on its own thread that accepts clients, reads length-prefixed
 * frames from them and exchanges heartbeat frames with them. Each frame is a 4-byte length,
 * written as putInt(Integer.reverseBytes(n)) and so little-endian on the wire, followed by n
 * payload bytes; a zero length marks a heartbeat. start launches run, which binds the port,
 * registers an AcceptOpHandler and starts a HeartbeatPacketThread; each accepted channel gets its
 * own ServerReadOpHandler. clientsMap, keyed by the peer's host address, is shared by the selector
 * thread, the heartbeat thread and callers of send and close. stop sets quit, closes the selector
 * and the listening channel, shuts the pool down and joins the thread.
 */
package com.rentevio.net;

import android.util.Log;

import com.rentevio.common.utils.IOUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * TCP服务器
 */
class TcpServer extends AbstractMessenger implements Runnable {
    private static final String TAG = "TcpServer";
    /**
     * Negative sentinel stored in nread so that the tail of ServerReadOpHandler.execute handles it
     * like end of stream and disconnects the client.
     */
    private static final int READ_USER_DATA_ERROR = -2;
    /**
     * Returned by sendHP and the single-client send when a channel write throws IOException.
     */
    private static final int WRITE_USER_DATA_ERROR = -3;
    /**
     * 1048576 bytes. It bounds both directions: an outgoing frame of 4 header bytes plus payload,
     * and an incoming payload length.
     */
    private static final int BUFFER_SIZE = (1 << 20); //默认1M

    /**
     * Passed as the reason to onClientDisconnected when the heartbeat thread drops a silent
     * client; closeClient, closeAllClients and same-host replacement pass 0 instead.
     */
    public static final int REASON_UNDETECT_HEARTBEAT_PACKET = 1; //未检测到心跳包
    public static final int REASON_ERROR = 2; //读写套接字错误
    /**
     * Set by stop and polled by start's wait loop, the selector loop and the heartbeat loop.
     */
    private final AtomicBoolean quit = new AtomicBoolean(false);
    /**
     * A connection is accepted only while the client count is below this value, so with the
     * default of 0 no client is accepted until setMaxClients sets a positive value.
     */
    private int maxClients = 0; //默认0，客户端数量达到该值后不再接受连接
    /**
     * Set by run after the setup attempt, whether it succeeded or failed; start and stop poll it
     * so they never touch selector or server before run has assigned them.
     */
    private volatile boolean isInit; //初始化标志
    private int serverPort;
    /**
     * Keyed by the peer's host address string, so at most one connection per host is kept.
     */
    private Map<String, ClientContext> clientsMap;
    private OnSocketStatuListener onSocketStatuListener;
    private ServerSocketChannel server;
    private Selector selector;
    private Thread thread;
    private volatile boolean enableCheckHP = true; //默认进行心跳包检测
    private volatile boolean enableSendHP = true; //默认发送心跳包
    private volatile boolean enableExecutor = true; //默认使用线程池
    /**
     * Created in start only when enableExecutor is set; the multi-client send hands its SendTasks
     * to it.
     */
    private ExecutorService executor;
    /**
     * Direct buffer used only by the synchronized single-client send, which frames the payload
     * into it.
     */
    private ByteBuffer sendBuffer;
    /**
     * Serializes start and stop so that thread, executor and the channels are created and torn
     * down as one unit.
     */
    private final Object runLock = new Object();

    /**
     * Nothing is bound here; the port is opened by run after start.
     */
    public TcpServer(int serverPort) {
        this.serverPort = serverPort;
        clientsMap = Collections.synchronizedMap(new HashMap<String, ClientContext>());
        sendBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
    }

    public void setMaxClients(int maxClients) {
        this.maxClients = maxClients;
    }

    public void setOnSocketStatuListener(OnSocketStatuListener onSocketStatuListener) {
        this.onSocketStatuListener = onSocketStatuListener;
    }

    public void disableCheckHeartbeatPacket() {
        enableCheckHP = false;
    }

    public void disableSendHeartbeatPacket() {
        enableSendHP = false;
    }

    /**
     * Does nothing while a thread already exists. Otherwise it blocks, polling every 50 ms, until
     * run reports setup finished or quit is set, and it returns even when binding failed; that
     * failure reaches the listener through onClientError.
     */
    public void start() {
        synchronized (runLock) {
            if (thread == null) {
                quit.set(false);
                thread = new Thread(this);
                thread.start();
                if (enableExecutor) {
                    // Eight SendThread workers, each owning its own 1 MiB direct buffer, so that
                    // parallel SendTasks can build frames without sharing memory.
                    executor = Executors.newFixedThreadPool(8, new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            SendThread t = new SendThread(r);
                            t.setPriority(Thread.NORM_PRIORITY);
                            return t;
                        }
                    });
                }
                // Waiting here means that once start returns, selector and server have been
                // assigned, or the attempt has failed.
                while (!quit.get() && !isInit) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void stop() {
        // quit is set before taking runLock so that a start still waiting under the lock leaves
        // its loop and releases the lock.
        quit.set(true);
        synchronized (runLock) {
            if (thread != null) {
                // Waiting for isInit ensures run has assigned selector and server before they are
                // closed.
                while (!isInit) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Closing the selector wakes the select call that is blocking run, so the loop
                // re-reads quit and ends.
                IOUtil.close(selector);
                IOUtil.close(server);
                server = null;
                if (executor != null) {
                    executor.shutdown();
                    executor = null;
                }
                try {
                    // run joins the heartbeat thread and closes every client before it returns, so
                    // after this join no client channel is left open.
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                thread = null;
            }
        }
        // Reset so that a later start waits again for the new thread's setup.
        isInit = false;
    }


    public void closeClient(String clientId) {
        ClientContext clientContext = clientsMap.get(clientId);
        if (clientContext != null) {
            // An unknown id is ignored; the reason reported to the listener is 0.
            disconnectedClient(clientContext.client, 0);
        }
    }

    public void closeAllClients() {
        // The values are copied first because disconnectedClient removes entries from clientsMap
        // while this loop runs.
        Collection<ClientContext> clientContexts = new ArrayList<>(clientsMap.values());
        for (ClientContext c : clientContexts) {
            disconnectedClient(c.client, 0);
        }
    }

    /**
     * 发送心跳包
     *
     * @param clientId
     * @return 返回0表示发送成功，否则发送失败
     */
    private int sendHP(String clientId) {
        // An unknown client yields 0, the same value as success.
        ClientContext clientContext = clientsMap.get(clientId);
        if (clientContext == null) {
            return 0;
        }
        SocketChannel client = clientContext.client;
        if (client == null) {
            return 0;
        }
        try {
            // hpBuffer is local to each call, since this method is called from both the
            // heartbeat thread and the selector thread.
            ByteBuffer hpBuffer = ByteBuffer.allocate(4);
            // A zero length with no payload is the heartbeat frame, 4 bytes in total.
            hpBuffer.putInt(Integer.reverseBytes(0));
            hpBuffer.flip();
            int nwritten;
            int remaining = hpBuffer.limit();
            // Locking the client context keeps this frame from interleaving with payload frames
            // that send or SendTask write to the same channel from other threads.
            synchronized (clientContext) {
                // A non-blocking write can return 0 when the socket's send buffer is full; the
                // inner loop stops on that, the thread sleeps 1 ms, and the outer loop retries
                // until all 4 bytes are out.
                while (remaining > 0) {
                    while (remaining > 0) {
                        if ((nwritten = client.write(hpBuffer)) > 0) {
                            remaining -= nwritten;
                        } else {
                            break;
                        }
                    }
                    if (remaining > 0) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "write data error...");
            e.printStackTrace();
            return WRITE_USER_DATA_ERROR; //返回小于0表示写数据错误
        }
        return 0;
    }

    @Override
    public synchronized int send(byte[] src, int offset, int length, String clientId) {
        // Returns length on success, 0 for an unknown client or an oversized payload, and a
        // negative value when the write throws.
        ClientContext clientContext = clientsMap.get(clientId);
        if (clientContext == null) {
            return 0;
        }
        SocketChannel client = clientContext.client;
        if (client == null) {
            return 0;
        }
        try {
            // sendBuffer is shared by every caller of this method, which is synchronized so that
            // concurrent calls to this overload cannot overwrite each other's frame.
            sendBuffer.clear();
            sendBuffer.putInt(Integer.reverseBytes(length));
            // Example: a length of 1048572 fits, since 4 + 1048572 = 1048576, while 1048573 is
            // rejected.
            if (length > BUFFER_SIZE - 4) { //超过最大限制，不能发送
                Log.e(TAG, "发送数据超过最大限制");
                return 0;
            }
            // A length of 0 sends a header-only frame, which the peer cannot tell apart from a
            // heartbeat.
            if (length > 0) {
                sendBuffer.put(src, offset, length);
            }
            sendBuffer.flip();
            int nwritten;
            // limit equals 4 + length after flip, the full frame size.
            int remaining = sendBuffer.limit();
            synchronized (clientContext) {
                while (remaining > 0) {
                    while (remaining > 0) {
                        if ((nwritten = client.write(sendBuffer)) > 0) {
                            remaining -= nwritten;
                        } else {
                            break;
                        }
                    }
                    if (remaining > 0) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "write data error...");
            e.printStackTrace();
            return WRITE_USER_DATA_ERROR; //返回小于0表示写数据错误
        }
        return length;
    }

    @Override
    public void send(byte[] src, int offset, int length, List<String> clientIds, List<String> failedClientIds) {
        // An oversized payload marks every requested id as failed without writing anything.
        if (length > BUFFER_SIZE - 4) { //超过最大限制，不能发送
            Log.e(TAG, "发送数据超过最大限制");
            if (failedClientIds != null) {
                failedClientIds.addAll(clientIds);
            }
            return;
        }
        Collection<SendTask> tasks = new LinkedList<>();
        for (String clientId : clientIds) {
            ClientContext clientContext = clientsMap.get(clientId);
            // Ids with no context get no task, so the finally block leaves them in
            // failedClientIds.
            if (clientContext == null) {
                continue;
            }
            SocketChannel client = clientContext.client;
            if (client == null) {
                continue;
            }
            tasks.add(new SendTask(clientContext, client, src, offset, length));
        }
        List<Future<String>> futures = null;
        List<String> sentClientIds = null;
        try {
            if (tasks.size() > 0) {
                // invokeAll blocks until every task has completed, either normally or by throwing.
                futures = executor.invokeAll(tasks);
            }
            // Results are collected only when the caller asked for the failed list.
            if (failedClientIds != null && futures != null && futures.size() > 0) {
                sentClientIds = new ArrayList<>(futures.size());
                for (Future<String> f : futures) {
                    // A task that threw makes get() throw; that task is skipped so later
                    // successes are still collected.
                    try {
                        if (f != null && f.get() != null) {
                            sentClientIds.add(f.get());
                        }
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "多线程发送数据出错...");
            e.printStackTrace();
        } finally {
            // failedClientIds becomes every requested id minus those whose task returned an
            // address. Example: ids a, b, c with b unknown and c's write throwing gives futures
            // for a and c and sent = [a], so b and c end up failed. If an exception is thrown
            // before sentClientIds is built, every id stays failed.
            if (failedClientIds != null) {
                failedClientIds.addAll(clientIds);
            }
            if (sentClientIds != null) {
                failedClientIds.removeAll(sentClientIds);
            }
        }
    }

    @Override
    public void run() {
        // On setup failure the listener gets onClientError, and run returns only after isInit is
        // set, so start and stop are not left waiting.
        boolean isInitFailed = false;
        try {
            // 创建listener socket
            selector = Selector.open();
            server = ServerSocketChannel.open();
            server.socket().bind(new InetSocketAddress(serverPort));
            server.configureBlocking(false);
            SelectionKey key = server.register(selector, SelectionKey.OP_ACCEPT);
            key.attach(new AcceptOpHandler());
        } catch (IOException e) {
            e.printStackTrace();
            if (onSocketStatuListener != null) {
                onSocketStatuListener.onClientError(e);
            }
            isInitFailed = true;
        }
        isInit = true; //初始化完成
        // quit may already be set when stop ran during setup; then run exits without starting the
        // heartbeat thread.
        if (quit.get() || isInitFailed) {
            return;
        }
        Log.i(TAG, "Listening for connection on port " + serverPort);
        Thread checkHPThread = new HeartbeatPacketThread();
        checkHPThread.start(); //启动发送心跳包和检测心跳包线程
        // 等待client connection
        while (!quit.get()) {
            try {
                // select blocks until some key is ready or the selector is woken or closed.
                if (selector.select() > 0) {
                    Set<SelectionKey> skeys = selector.selectedKeys();
                    Iterator<SelectionKey> it = skeys.iterator();
                    while (it.hasNext()) {
                        SelectionKey key = it.next();
                        // The key is removed from the selected set; otherwise it would be reported
                        // again on the next select.
                        it.remove();
                        // The attachment is an AcceptOpHandler for the listening key or a
                        // ServerReadOpHandler for a client key.
                        IHandler handler = (IHandler) key.attachment();
                        handler.execute(selector, key); // 事件处理
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "" + e.getMessage());
            } catch (Exception e) { //防止出现未预料到的异常（如空指针异常等）程序死掉！！！
                Log.e(TAG, "未处理的异常！");
                e.printStackTrace();
            }
        }
        try {
            // The heartbeat thread ends within about 500 ms of quit; joining it first keeps it
            // from touching clients that are being closed below.
            checkHPThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Clients closed here get no onClientDisconnected callback.
        Collection<ClientContext> clientContexts = clientsMap.values();
        if (clientContexts != null) {
            for (ClientContext context : clientContexts) {
                if (context == null) {
                    continue;
                }
                if (context.key != null) {
                    context.key.cancel();
                }
                if (context.client != null) {
                    IOUtil.close(context.client);
                }
                context.prevCheckedHP = null;
            }
        }
        clientsMap.clear();
        Log.i(TAG, "Server exit!");
    }

    /**
     * 断开客户端
     *
     * @param client
     * @param reason 断开连接原因
     */
    private void disconnectedClient(SocketChannel client, int reason) {
        // Clients are keyed by host address alone; a later connection from the same host has
        // already closed the earlier one.
        InetSocketAddress sockaddr = (InetSocketAddress) client.socket().getRemoteSocketAddress();
        // When the socket reports no remote address, the method returns without touching the map
        // or the channel.
        if (sockaddr == null) {
            Log.e(TAG, "client address is null");
            return;
        }
        String address = sockaddr.getAddress().getHostAddress();
        // remove returns null for a client that was already removed, so a second call for the same
        // host closes nothing and fires no second callback.
        ClientContext clientContext = clientsMap.remove(address);
        if (clientContext != null) {
            if (clientContext.key != null) {
                clientContext.key.cancel();
            }
            if (clientContext.client != null) {
                IOUtil.close(clientContext.client);
            }
            clientContext.prevCheckedHP = null;
            Log.e(TAG, address + " disconnected");
            if (onSocketStatuListener != null) {
                onSocketStatuListener.onClientDisconnected(address, reason);
            }
        }
    }

    /**
     * Every 500 ms it sends a heartbeat to each client and drops any client whose last received
     * frame is more than 15000 ms old. Example: with the last frame at t = 0, a check at 15000
     * keeps the client because the comparison is strict, while a check at 15500 disconnects it.
     * The key set is copied each round because the selector thread adds and removes entries
     * concurrently; exceptions are ignored so the loop keeps running.
     */
    private class HeartbeatPacketThread extends Thread {

        @Override
        public void run() {
            List<String> clientIds = new ArrayList<>();
            while (!quit.get()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    clientIds.clear();
                    clientIds.addAll(clientsMap.keySet());
                    for (String clientId : clientIds) {
                        ClientContext clientContext = clientsMap.get(clientId);
                        if (clientContext == null) {
                            continue;
                        }
                        SocketChannel client = clientContext.client;
                        if (client == null) {
                            continue;
                        }
                        if (enableSendHP) {
                            // The result is not checked here; write errors are detected by the
                            // read handler.
                            sendHP(clientId); //发送心跳包
                        }
                        if (enableCheckHP) { //是否检测心跳包
                            Long prevCheckedHP = clientContext.prevCheckedHP;
                            // prevCheckedHP is null once a context has been disconnected, and such
                            // a context is skipped.
                            if (prevCheckedHP != null) {
                                long now = System.currentTimeMillis();
                                if (now - prevCheckedHP > 15000L) { //如果15秒内没有检测到
                                    Log.e(TAG, String.format("没有检测到来自%s的心跳包！", clientId));
                                    disconnectedClient(client, REASON_UNDETECT_HEARTBEAT_PACKET); //断开连接
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    private class AcceptOpHandler implements IHandler {
        @Override
        public void execute(Selector selector, SelectionKey key) {
            ServerSocketChannel server = (ServerSocketChannel) key.channel();
            SocketChannel client = null;
            SelectionKey selectionKey = null;
            String address = null;
            try {
                // 接受client connection
                Log.d(TAG, "Accept client...");
                int clients = clientsMap.size();
                // While at the limit the pending connection is not accepted at all.
                if (clients >= maxClients) {
                    Log.w(TAG, "客户端最大数量限制为：" + maxClients);
                    return;
                }
                client = server.accept();
                // Disabling Nagle's algorithm sends small frames such as 4-byte heartbeats without
                // delay.
                client.socket().setTcpNoDelay(true);
                client.socket().setReceiveBufferSize(65536);
                client.socket().setSendBufferSize(65536);
                client.configureBlocking(false);
                // 注册 READ 监听
                selectionKey = client.register(selector, SelectionKey.OP_READ);
                // 设置读数据处理器
                ServerReadOpHandler handler = new ServerReadOpHandler();
                selectionKey.attach(handler);
                InetSocketAddress sockaddr = (InetSocketAddress) client.socket().getRemoteSocketAddress();
                address = sockaddr.getAddress().getHostAddress();
                Log.i(TAG, "Accepted connection from:" + address);
                // 将client socket记录到上下文对象中
                ClientContext context = new ClientContext();
                context.client = client;
                context.key = selectionKey;
                // Setting the time at accept starts the 15 s heartbeat window from the moment of
                // connection.
                context.prevCheckedHP = System.currentTimeMillis();
                // A new connection from the same host replaces the earlier one, which is closed
                // first so that it is neither left open nor taken for the new one.
                ClientContext earlier = clientsMap.get(address);
                if (earlier != null) {
                    disconnectedClient(earlier.client, 0);
                }
                clientsMap.put(address, context);
                if (onSocketStatuListener != null) {
                    // The listener is told only after the context is in the map, so a send made
                    // from the callback can find it.
                    onSocketStatuListener.onClientConnected(address);
                }
            } catch (IOException e) {
                Log.e(TAG, "Accept client fail:" + address);
                e.printStackTrace();
                // Undoes whatever steps succeeded before the failure: key, channel and map entry.
                if (selectionKey != null) {
                    selectionKey.cancel();
                }
                if (client != null) {
                    IOUtil.close(client);
                }
                if (address != null) {
                    clientsMap.remove(address);
                }
            }
        }
    }

    /**
     * 服务器端接收数据操作的处理器
     */
    private class ServerReadOpHandler implements IHandler {
        /**
         * Payload length of the current frame, decoded from its header.
         */
        private int dataLength;
        /**
         * Heap buffer whose limit is 4 while reading a header and dataLength while reading a
         * payload, so a read never takes bytes that belong to the next frame.
         */
        private ByteBuffer buffer;
        private boolean isReadData = false; //是否是读取数据（true：读取数据，false：读取第前4个字节）
        /**
         * Payload bytes received so far; the frame is complete when this equals dataLength.
         */
        private int readedDataLength; //已读取到数据的长度

        public ServerReadOpHandler() {
            buffer = ByteBuffer.allocate(BUFFER_SIZE);
            buffer.clear();
            // The first read is limited to the 4 header bytes.
            buffer.limit(4);
        }

        @Override
        public void execute(Selector selector, SelectionKey key) {
            int nread = 0;
            SocketChannel client = (SocketChannel) key.channel();
            if (isReadData) {
                try {
                    nread = client.read(buffer);
                    if (nread > 0) {
                        readedDataLength += nread;
                        String address = ((InetSocketAddress) client.socket().getRemoteSocketAddress()).getAddress().getHostAddress();
                        ClientContext clientContext = clientsMap.get(address);
                        if (clientContext != null) {
                            clientContext.prevCheckedHP = System.currentTimeMillis(); //接收到数据，更新时间
                        }
                        if (readedDataLength == dataLength) { //填满buffer
                            buffer.flip();
                            IReceiver receiver = getReceiver();
                            if (receiver != null) {
                                // The receiver gets the backing array, which is cleared and
                                // overwritten by later frames, so a receiver that keeps the bytes
                                // must copy them during the call.
                                receiver.onReceive(address, buffer.array(), buffer.arrayOffset(), dataLength);
                            }
                            buffer.clear();
                            buffer.limit(4);
                            dataLength = 0;
                            readedDataLength = 0;
                            isReadData = false; //继续去读取前4个字节
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "read data error...");
                    e.printStackTrace();
                    nread = READ_USER_DATA_ERROR; //返回值小于零时表示读取错误
                }
            } else {
                try {
                    // A read may return fewer than 4 bytes; position carries over between calls
                    // until it reaches 4. End of stream returns -1, which the tail turns into a
                    // disconnect.
                    nread = client.read(buffer);
                    if (buffer.position() == 4) { //已经填满4个字节的缓存
                        buffer.flip();
                        // Undoes the little-endian encoding; for example the bytes 10 00 00 00
                        // decode to 16.
                        dataLength = Integer.reverseBytes(buffer.getInt());
                        String address = ((InetSocketAddress) client.socket().getRemoteSocketAddress()).getAddress().getHostAddress();
                        ClientContext clientContext = clientsMap.get(address);
                        if (clientContext != null) {
                            clientContext.prevCheckedHP = System.currentTimeMillis(); //接收到心跳包，更新时间
                        }
                        // The largest payload accepted is 1048576 bytes; anything larger
                        // disconnects the client.
                        if (dataLength > BUFFER_SIZE) { //超过最大限制，不能接收
                            Log.e(TAG, String.format("接收数据超过最大限制：%d", dataLength));
                            nread = READ_USER_DATA_ERROR; //返回值小于零时表示读取错误
                        } else if (dataLength > 0) {
                            readedDataLength = 0;
                            if (buffer.capacity() < dataLength) {
                                buffer = ByteBuffer.allocate(dataLength);
                            }
                            buffer.clear();
                            buffer.limit(dataLength);
                            isReadData = true; //接下来读取数据
                        } else { //dataLength为零表示读取的心跳包
                            buffer.clear();
                            buffer.limit(4);
                            int len = sendHP(address); //收到心跳包后回复心跳包
                            if (len < 0) {
                                Log.e(TAG, String.format("回送心跳包出错，返回值：%d", len));
                                disconnectedClient(client, REASON_ERROR);
                                key.cancel();
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "read the first four bytes error...");
                    e.printStackTrace();
                    nread = READ_USER_DATA_ERROR; //返回值小于零时表示读取错误
                }
            }
            // A zero read is only logged and the connection stays open.
            if (nread == 0) {
                Log.w(TAG, String.format("read %d bytes", nread));
            } else if (nread < 0) {
                // End of stream (-1) and both error sentinels close the client with REASON_ERROR
                // and cancel its key.
                disconnectedClient(client, REASON_ERROR);
                key.cancel();
            }
        }
    }

    @Override
    public boolean isServer() {
        return true;
    }

    /**
     * Per-client state. Its monitor is the write lock that sendHP, send and SendTask all take
     * before writing to the channel.
     */
    private static final class ClientContext {
        SelectionKey key;
        SocketChannel client;
        /**
         * Milliseconds of the last received frame; null marks a context that has been
         * disconnected.
         */
        Long prevCheckedHP; //前一次检测心跳包的时间（毫秒数）
    }

    /**
     * Writes one framed payload to one client on a pool thread and returns the client's host
     * address, which the multi-client send uses as its success id; an IOException from the write
     * reaches the caller through Future.get as an ExecutionException.
     */
    private static final class SendTask implements Callable<String> {

        public SendTask(ClientContext clientContext, SocketChannel client, byte[] src, int offset, int length) {
            this.context = clientContext;
            this.client = client;
            this.data = src;
            this.offset = offset;
            this.length = length;
        }

        private ClientContext context;
        private SocketChannel client;
        private byte[] data;
        private int offset;
        private int length;

        @Override
        public String call() throws IOException {
            String address = ((InetSocketAddress) client.socket().getRemoteSocketAddress()).getAddress().getHostAddress();
            // The cast requires the caller to run on a SendThread, which holds only for tasks run
            // by the executor built in start.
            ByteBuffer buffer = ((SendThread) Thread.currentThread()).getBuffer(data, offset, length);
            int remaining = buffer.limit();
            int nwritten;
            synchronized (context) {
                // Unlike the other write loops, this one sleeps 1 ms after every write that
                // returns 0 and continues until the whole frame is written.
                while (remaining > 0) {
                    if ((nwritten = client.write(buffer)) > 0) {
                        remaining -= nwritten;
                    } else {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Clearing the fields drops the task's references to the payload array and the channel
            // once the write is done.
            context = null;
            client = null;
            data = null;
            offset = 0;
            length = 0;
            return address;
        }
    }

    /**
     * Pool worker that owns a 1 MiB direct buffer for framing; number only labels the thread's log
     * tag.
     */
    private static final class SendThread extends Thread {
        private static int num = 0;
        private int number = 0;
        private ByteBuffer buffer = null;

        public SendThread(Runnable r) {
            super(r);
            buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
            synchronized (this) {
                number = ++num;
            }
        }

        /**
         * Builds the same frame as send: a little-endian length followed by the payload. The
         * multi-client send has already checked that length is at most BUFFER_SIZE - 4.
         */
        public ByteBuffer getBuffer(byte[] data, int offset, int length) {
            buffer.clear();
            buffer.putInt(Integer.reverseBytes(length));
            if (length > 0) {
                buffer.put(data, offset, length);
            }
            buffer.flip();
            return buffer;
        }

        @Override
        public void run() {
            String tag = String.format("SendThread(%d)", number);
            Log.d(tag, "started...");
            // Runs the pool's worker loop until the executor is shut down; the buffer reference is
            // dropped afterwards.
            super.run();
            Log.d(tag, "stoped...");
            buffer = null;
        }
    }
}
