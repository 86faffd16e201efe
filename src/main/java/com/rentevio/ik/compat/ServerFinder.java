/*
 * Finds servers on the local IPv4 subnet by opening a TCP connection to each candidate address and
 * reading the server's self-description. run() looks up the local IP, finds that interface's
 * prefix length, builds the candidate address list with getUseableIps and hands it to scanAll.
 * scanAll runs one ScanTask per address in batches of 256 on a thread pool, and each task reports
 * a match to the listener from its worker thread. The runing flag is set by start(), cleared by
 * forceStop() or when run() finishes, and is checked between batches so a stop takes effect at the
 * next batch boundary.
 */
package com.rentevio.ik.compat;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.rentevio.common.utils.IPv4Util;
import com.rentevio.ik.msg.MsgServerInfo;
import com.rentevio.net.msg.Msg;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 服务(教师机)查找工具。
 *
 */
@SuppressWarnings("unused")
public class ServerFinder extends Thread {
    /**
     * The listener is read when run() starts the scan and is handed to every task, so it must be
     * set before start() to receive results.
     */
    private OnFindServerListener listener;
    private int serverPort;
    /**
     * True from start() until run() returns or forceStop() clears it; isRuning() and the batch
     * loop in scanAll both read it.
     */
    private AtomicBoolean runing = new AtomicBoolean(false);

    /**
     * Besides keeping the port locally, this writes it into the static Client.SERVER_PORT, so each
     * newly built finder overwrites the value seen by every other user of that field.
     */
    public ServerFinder(int serverPort) {
        super();
        this.serverPort = serverPort;
        Client.SERVER_PORT = serverPort;
    }

    int getServerPort() {
        return serverPort;
    }

    public void setOnFindServerListener(OnFindServerListener listener) {
        this.listener = listener;
    }

    OnFindServerListener getOnFindServerListener() {
        return listener;
    }

    /**
     * The flag is set before the thread starts so that run() and any caller polling isRuning() see
     * true at once, with no window before the new thread begins.
     */
    @Override
    public void start() {
        runing.set(true);
        super.start();
    }

    /**
     * getAndSet makes only the first caller act, and join() happens only if the finder was
     * running. With sync=true the caller blocks until the current batch and run() have finished,
     * so it must not be called with true from this thread itself.
     */
    public void forceStop(boolean sync) {
        boolean was = runing.getAndSet(false);

        if (was) {
            if (sync) {
                try {
                    join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isRuning() {
        return runing.get();
    }

    /**
     * Walks every interface address, skipping loopback and any address whose text contains ':'
     * (IPv6), and returns the prefix length of the IPv4 address whose text equals selfIp. It
     * returns 0 when nothing matches, when selfIp is null, or when enumeration throws.
     */
    private int getNetworkPrefixLength(String selfIp) {
        // 掩码数
        int maskLength = 0;

        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface netintf : Collections.list(en)) {
                for (InterfaceAddress addr : netintf.getInterfaceAddresses()) {
                    InetAddress inetAddress = addr.getAddress();

                    if (inetAddress != null && !inetAddress.isLoopbackAddress()) {
                        String sAddr = inetAddress.getHostAddress();

                        if (!sAddr.contains(":")) {
                            // IPv4
                            if (selfIp != null && selfIp.equals(sAddr)) {
                                maskLength = addr.getNetworkPrefixLength();
                                break;
                            }
                        }
                    }
                }
                // The inner break only leaves the address loop, so this stops the interface loop
                // as soon as a prefix has been found.
                if (maskLength > 0) {
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return maskLength;
    }

    /**
     * Keeps the low maskCount bits of the address int and places each counter value i above them.
     * With maskCount 24, finalNum is 256, i values 0 and 255 are skipped, and i=1..254 become (i
     * << 24) | low24. That gives 254 addresses, or 253 when one of them equals selfIp.
     */
    private ArrayList<String> getUseableIps(String selfIp, int maskCount) {
        // 保存结果的数组集合
        ArrayList<String> nets = new ArrayList<>();
        // 将 ip 地址变为整数 int 值
        int ipInt = IPv4Util.ipToInt(selfIp);
        // 根据掩码长度求出 subnet 值（低 maskCount 位）
        int subnetInt = ipInt & (~(0xffffffff << maskCount));
        // 子网内的地址数量，即 2^(32 - maskCount)
        int finalNum = (int) Math.pow(2, 32 - maskCount);

        // finalNum is 2^(32 - maskCount), so a larger maskCount means fewer iterations; 24 gives
        // 256 and 30 gives 4.
        for (int i = 0; i < finalNum; i++) {
            int ip0 = i & 0xff; // 0 ~ 255
            // 跳过以 0 或 255 结尾的地址
            if (ip0 != 0 && ip0 != 255) {
                // 将主机号移到低 maskCount 位之上
                int lowNum = i << maskCount;
                // 将主机号与 subnet 值合并取得最终 ip 地址的 int 值
                int finalInt = lowNum | subnetInt;
                // 还原为 ip 地址并保存到数组集合中
                if (finalInt != ipInt) {
                    nets.add(IPv4Util.intToIp(finalInt));
                }
            }
        }

        return nets;
    }

    /**
     * Each early return clears runing so isRuning() reports false when no connection, no local IP
     * or no prefix length is available.
     */
    @Override
    public void run() {
        // 获取自身的 ip 地址
        IConnectionExt conn = YK.getConnectionExt();
        if (conn == null) {
            // 获取不到任何网络信息
            runing.set(false);
            return;
        }
        String selfIp = conn.getLocalIp();
        if (TextUtils.isEmpty(selfIp)) {
            runing.set(false);
            return;
        }

        // 取得子网掩码长度
        final int maskSize = getNetworkPrefixLength(selfIp);
        if (maskSize <= 0) {
            runing.set(false);
            return;
        }

        // The call below passes Math.max(24, maskSize), so a shorter prefix such as 16 is treated
        // as 24 and the scan never exceeds 256 iterations, while a longer prefix such as 26 is
        // kept as is.
        Log.d(getClass().getSimpleName(), "扫描局域网, network prefix length : " + maskSize);

        // 取出子网内可用的地址集合
        List<String> useableIpList = getUseableIps(selfIp, Math.max(24, maskSize));

        // A forceStop() issued while the interfaces were being read skips the scan entirely.
        if (runing.get()) {
            if (useableIpList.size() > 0) {
                scanAll(useableIpList, selfIp, serverPort, listener);
            }
        }
        // Cleared after scanAll returns, so a caller polling isRuning() learns that the scan has
        // ended.
        runing.set(false);
    }

    /**
     * Results reach the caller only through the listener inside each task; the futures returned by
     * invokeAll are discarded. The passed list is cleared at the end.
     */
    protected void scanAll(List<String> useableIpList, String selfIp, int serverPort, OnFindServerListener listener) {
        ExecutorService threadPool = null;

        try {
            long start = SystemClock.uptimeMillis();
            // 创建线程池
            threadPool = Executors.newCachedThreadPool();
            // 创建任务清单
            ArrayList<Callable<ServerInfo>> tasks = new ArrayList<>(256);

            // 填充任务清单
            int taskCount = useableIpList.size();
            // The index is advanced inside the batch test, so the increment and the flush decision
            // happen in one place.
            for (int i = 0; i < taskCount; ) {
                Callable<ServerInfo> task = new ScanTask(useableIpList.get(i), serverPort, listener);
                tasks.add(task);

                // After the increment, a batch is flushed when i reaches a multiple of 256 or the
                // last address. With 300 addresses the batches hold 256 tasks, then 44.
                if (++i == taskCount || (i & 0xFF) == 0) { // 256 个任务执行一次
                    if (runing.get()) {
                        // invokeAll blocks until every task in the batch has finished, which
                        // limits open sockets to one batch at a time. A copy is passed because the
                        // list is cleared right after.
                        threadPool.invokeAll(new ArrayList<>(tasks));
                        tasks.clear();
                        System.gc();
                    } else {
                        // 线程池运行标识已重置，提前结束扫描任务
                        break;
                    }
                }
            }

            // 清空任务清单和 IP 清单
            useableIpList.clear();
            tasks.clear();

            long end = SystemClock.uptimeMillis();
            long dur = (end - start) / 1000;
            Log.d(getClass().getSimpleName(), String.format("扫描完成,耗时%d秒!", (int) dur));
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "扫描服务出错!");
            ex.printStackTrace();
        } finally {
            // Runs on success, failure and early break alike; shutdown lets the threads of the
            // cached pool end instead of lingering.
            if (threadPool != null) {
                threadPool.shutdown();
            }
        }
    }

    /**
     * 扫描单个IP的任务
     */
    private static final class ScanTask implements Callable<ServerInfo> {
        /**
         * Applied to both the connect and the socket read timeout, so one address can hold a
         * worker for several seconds when a host accepts but sends nothing.
         */
        private static final int DEFAULT_CONNECT_TIMEOUT = 3 * 1000;
        private static final int DEFAULT_SO_TIMEOUT = 3 * 1000;

        private ServerInfo info;
        private OnFindServerListener listener;

        /**
         * The ServerInfo starts with default name "unknown" and platform "pc" and is filled from
         * the reply in call().
         */
        ScanTask(String ip, int port, OnFindServerListener listener) {
            info = new ServerInfo(ip, port);
            this.listener = listener;
        }

        /**
         * Loops until the buffer is full, the stream ends or the time budget runs out, and returns
         * the bytes read so far. The caller treats any count below the buffer length as a failed
         * read. A blocking read may also throw from the socket timeout.
         */
        private int read(InputStream is, byte[] buffer, long timeout) throws IOException {
            int offset = 0, readed;
            long startTs = SystemClock.uptimeMillis();

            while ((SystemClock.uptimeMillis() - startTs < timeout) && offset < buffer.length) {
                readed = is.read(buffer, offset, buffer.length - offset);
                if (readed == -1) {
                    break;
                } else {
                    offset += readed;
                }
            }

            return offset;
        }

        /**
         * Expects a 4-byte length header and then a payload of that length that decodes to
         * MsgServerInfo. Any connect failure, short read, bad length or other message type ends
         * with null, and exceptions are swallowed.
         */
        @Override
        public ServerInfo call() throws IOException {
            Socket socket = null;
            ServerInfo result = null;

            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(info.ip, info.port), DEFAULT_CONNECT_TIMEOUT);
                socket.setSoTimeout(DEFAULT_SO_TIMEOUT);

                // 优先读取4字节长度头
                ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES /*4字节*/);
                // The header is decoded in the device's native byte order; on a little-endian
                // device, bytes 20 00 00 00 give 32.
                buffer.order(ByteOrder.nativeOrder());
                int datalen = read(socket.getInputStream(), buffer.array(), DEFAULT_SO_TIMEOUT);
                if (datalen == buffer.capacity()) {
                    int size = buffer.getInt();
                    // Only payloads of 1 to 1023 bytes are read; a zero, negative or larger value
                    // is treated as not a server.
                    if (size > 0 && size < 1024) {
                        byte[] data = new byte[size];
                        datalen = read(socket.getInputStream(), data, DEFAULT_SO_TIMEOUT);

                        if (datalen == data.length) {
                            Msg msg = Msg.fromBytes(data, 0, data.length);

                            if (msg instanceof MsgServerInfo) {
                                MsgServerInfo serverInfo = (MsgServerInfo) msg;
                                info.setName(serverInfo.name);
                                info.setPlatform(serverInfo.platform);

                                // ============================================
                                // 通知监听器
                                if (listener != null) {
                                    // Usable servers are always reported; when YK.isAdmin()
                                    // returns false, unusable ones are reported too, but they are
                                    // never returned as the result.
                                    if (serverInfo.useable || !YK.isAdmin() /*非管理员模式查看所有结果*/) {
                                        listener.onFindServer(info);
                                    }
                                }
                                // ============================================

                                if (serverInfo.useable) {
                                    // 只返回可用的服务端
                                    result = info;
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // 连接失败或回应无效时视为未找到服务端
            } finally {
                if (socket != null) {
                    socket.close();
                }
                // Dropped after the first call, so reusing the same task would no longer notify
                // anyone.
                listener = null;
            }

            return result;
        }
    }

    /**
     * Carries the identity of one found server. Equality uses only ip and port, so copies with
     * different names still match.
     */
    public static final class ServerInfo implements Parcelable, Comparable<ServerInfo> {

        private static final String DEFAULT_NAME = "unknown";

        public String name;
        public String platform;
        public String ip;
        public int port;
        public long lastModified;

        public ServerInfo(String name, String platform, String ip, int port) {
            this.name = name;
            this.platform = platform;
            this.ip = ip;
            this.port = port;
        }

        public ServerInfo(String ip, int port) {
            this(DEFAULT_NAME, "pc", ip, port);
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them; changing one side
         * without the other corrupts unparcelled objects.
         */
        private ServerInfo(Parcel in) {
            name = in.readString();
            platform = in.readString();
            ip = in.readString();
            port = in.readInt();
            lastModified = in.readLong();
        }

        public void setLastModified(long t) {
            lastModified = t;
        }

        @Override
        public int compareTo(ServerInfo o) {
            // The arguments are reversed, so sorting puts the most recently modified first;
            // lastModified values 5 and 9 sort as 9, then 5.
            return Long.compare(o.lastModified, lastModified);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(platform);
            dest.writeString(ip);
            dest.writeInt(port);
            dest.writeLong(lastModified);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ServerInfo> CREATOR = new Creator<ServerInfo>() {
            @Override
            public ServerInfo createFromParcel(Parcel in) {
                return new ServerInfo(in);
            }

            @Override
            public ServerInfo[] newArray(int size) {
                return new ServerInfo[size];
            }
        };

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            // A null name set through setName is reported as "unknown".
            return name != null ? name : DEFAULT_NAME;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }

        public String getPlatform() {
            return platform;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof ServerInfo) {
                ServerInfo oth = (ServerInfo) o;
                // Matches on ip and port only; any object other than a ServerInfo falls back to
                // identity comparison.
                return ip.equals(oth.ip) && port == oth.port;
            }
            return super.equals(o);
        }
    }

    /**
     * 查找服务端监听器
     */
    public interface OnFindServerListener {
        /**
         * Called on a scan worker thread, or on the UDP receiver thread in the broadcast variant,
         * possibly from several threads at once.
         */
        void onFindServer(ServerInfo info);
    }

    /**
     * 快速查询单个 IP 是否是教师机
     *
     * @param ip   目标地址
     * @param port 服务端端口
     * @return 可用的服务端信息，否则为 null
     */
    public static ServerInfo findServer(String ip, int port) {
        // Runs one probe on the calling thread with no listener, so it blocks for up to the
        // connect and read timeouts. It returns null for an unreachable, invalid or unusable
        // server.
        ServerInfo result = null;
        ScanTask scanTask = new ScanTask(ip, port, null);

        try {
            result = scanTask.call();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }
}
