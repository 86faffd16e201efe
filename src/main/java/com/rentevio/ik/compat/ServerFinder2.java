/*
 * Replaces the per-address TCP probe with a UDP query that servers answer by themselves. scanAll
 * opens one UDP socket and starts a receiver thread on it. It then sends a "hello" datagram to the
 * interface's broadcast address, or to every candidate address when no broadcast address is found,
 * and waits up to 8 seconds. Closing the socket at the end makes the receiver thread exit. Every
 * valid reply reaches the listener with the sender's address and the TCP server port.
 */
package com.rentevio.ik.compat;

import android.util.Log;

import com.rentevio.common.utils.IOUtil;
import com.rentevio.ik.msg.MsgServerInfo;
import com.rentevio.net.msg.Msg;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * <pre>
 * 通过广播查找服务的工具
 * -------------------------
 * 与 ServerFinder 主要有以下区别：
 * (1) ServerFinder 是扫描局域网中的所有IP，挨个 IP 读取它的服务端信息。
 * (2) ServerFinder2 是发送广播让局域网中运行的服务端自报身份。
 * </pre>
 */

public class ServerFinder2 extends ServerFinder {
    /**
     * The UDP port that queries are sent to; replies come back to the socket's own local port.
     */
    private final int queryPort;

    public ServerFinder2(int serverPort, int queryPort) {
        super(serverPort);
        this.queryPort = queryPort;
    }

    /**
     * Uses 37373 as the server port given to found servers and 37372 as the query port.
     */
    public ServerFinder2() {
        this(37373, 37372);
    }

    @Override
    protected void scanAll(List<String> useableIpList, String selfIp, int serverPort, OnFindServerListener listener) {
        // 创建套接字
        DatagramSocket udpSocket = null;

        try {
            udpSocket = new DatagramSocket();
            udpSocket.setSendBufferSize(64 * 1024);
            udpSocket.setReceiveBufferSize(64 * 1024);

            // 开始接收UDP广播回应
            ServerNotification notification = new ServerNotification(udpSocket, serverPort, listener);
            // The receiver is started before anything is sent so that quick replies are not
            // missed.
            notification.start();

            // 发送UDP广播
            byte[] buff = "hello".getBytes();
            String broadcastAddress;

            // One datagram goes to the broadcast address when the matching interface has one;
            // otherwise one datagram goes to each candidate from getUseableIps.
            if ((broadcastAddress = getBroadcastAddress(selfIp)) != null) {
                Log.d("广播地址", broadcastAddress);
                DatagramPacket packet = new DatagramPacket(buff, buff.length, InetAddress.getByName(broadcastAddress), queryPort);
                udpSocket.send(packet);
            } else {
                for (String s : useableIpList) {
                    DatagramPacket packet = new DatagramPacket(buff, buff.length, InetAddress.getByName(s), queryPort);
                    udpSocket.send(packet);
                }
            }

            // Polls every 50 ms, so forceStop() cuts the 8-second collection window short within
            // about 50 ms.
            long maxTs = System.currentTimeMillis() + 8000;
            while ((maxTs - System.currentTimeMillis()) > 0 && isRuning()) {
                Thread.sleep(50);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Closing the socket makes the blocked receive() in the receiver thread throw, which
            // ends that thread.
            IOUtil.close(udpSocket);
        }
    }

    /**
     * Uses the same interface search as getNetworkPrefixLength but returns the broadcast address
     * of the IPv4 address equal to selfIp, or null when there is none.
     */
    private String getBroadcastAddress(String selfIp){
        // 取得广播地址
        String broadcast = null;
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
                                InetAddress b = addr.getBroadcast();
                                if (b != null) {
                                    broadcast = b.getHostAddress();
                                    break;
                                }
                            }
                        }
                    }
                }
                if (broadcast != null) {
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return broadcast;
    }

    private static class ServerNotification extends Thread {
        private DatagramSocket socket;
        private ServerFinder.OnFindServerListener listener;
        private int serverPort;

        ServerNotification(DatagramSocket socket, int serverPort, ServerFinder.OnFindServerListener listener) {
            this.socket = socket;
            this.listener = listener;
            this.serverPort = serverPort;
        }

        @Override
        public void run() {
            // Room for the 4-byte header plus up to 16384 bytes of message, the largest length
            // accepted below.
            byte[] recvBuff = new byte[16384 + Integer.BYTES];
            DatagramPacket packet = new DatagramPacket(recvBuff, recvBuff.length);
            ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
            buffer.order(ByteOrder.nativeOrder());

            while (true) {
                // receive() shrinks the packet length to the last datagram's size, so the full
                // buffer is set again before every receive.
                packet.setData(recvBuff, 0, recvBuff.length);

                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    // Any receive error, including the one caused by closing the socket, ends the
                    // loop and the thread.
                    break;
                }

                // Datagrams of 4 bytes or fewer are ignored silently. The casts to Buffer call
                // Buffer's own clear and rewind instead of the ByteBuffer overrides that newer
                // Java versions added.
                if (packet.getLength() > Integer.BYTES) {
                    // 消息长度
                    ((Buffer) buffer).clear();
                    buffer.put(packet.getData(), 0, Integer.BYTES);
                    ((Buffer) buffer).rewind();
                    int msgLength = buffer.getInt();

                    // The header must give 1 to 16384; a value of 20000 is only logged and the
                    // datagram is dropped.
                    if (msgLength > 0 && msgLength <= 16384) {
                        // The message is decoded from everything after the header, using the
                        // datagram's actual length rather than msgLength.
                        Msg m = Msg.fromBytes(packet.getData(), Integer.BYTES, packet.getLength() - Integer.BYTES);
                        if (m instanceof MsgServerInfo) {
                            MsgServerInfo serverInfoMsg = (MsgServerInfo) m;

                            // ============================================
                            // 通知监听器
                            if (listener != null) {
                                if (serverInfoMsg.useable || !YK.isAdmin() /*非管理员模式查看所有结果*/) {
                                    // The address comes from the datagram's sender, and the port
                                    // is the TCP server port. Repeated replies from one server
                                    // produce repeated callbacks.
                                    ServerInfo info = new ServerInfo(packet.getAddress().getHostAddress(), serverPort);
                                    info.setName(serverInfoMsg.name);
                                    info.setPlatform(serverInfoMsg.platform);
                                    listener.onFindServer(info);
                                }
                            }
                            // ============================================
                        }
                    } else {
                        Log.e(getClass().getSimpleName(), "消息长度异常，" + msgLength);
                    }
                }
            }
        }
    }
}
