package com.rentevio.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentevio.ik.msg.MsgClientInfo;
import com.rentevio.ik.msg.MsgServerInfo;
import com.rentevio.net.msg.DataFlow;
import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.msg2.Commands;
import com.rentevio.smartclass.msg2.MsgMediaStop;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The frames RentevioClient (over TcpClient) writes and reads, against a raw peer on 127.0.0.1.
 * The package is instrumented so that its System.currentTimeMillis is Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.rentevio.net")
public class WireFormatTest {

    private ServerSocket server;
    private Socket peer;
    private DataInputStream in;
    private RentevioClient client;
    private final BlockingQueue<Msg> received = new LinkedBlockingQueue<>();

    @Before
    public void connect() throws IOException {
        // Backlog 1, loopback only, and any free port.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        client = new RentevioClient(RuntimeEnvironment.getApplication()) {
            @Override
            protected void onAttachMessager() {
            }

            @Override
            protected void onDetachMessager() {
            }
        };
        client.registerOnReceiveMessageListener((c, ip, msg) -> received.add(msg));
        client.create();
        client.connect("127.0.0.1", server.getLocalPort());
        server.setSoTimeout(5000);
        peer = server.accept();
        peer.setSoTimeout(5000);
        in = new DataInputStream(peer.getInputStream());
        // isConnected can turn true after accept has already returned.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (!client.isConnected() && System.nanoTime() < deadline) {
            Thread.yield();
        }
        assertTrue(client.isConnected());
    }

    @After
    public void close() throws IOException {
        client.destroy();
        peer.close();
        server.close();
    }

    /** Reads frames until one with a payload, skipping heartbeats. */
    private byte[] readPayload() throws IOException {
        // A zero-length frame is a heartbeat and has no bytes after its length.
        while (true) {
            int n = readLength();
            if (n > 0) {
                byte[] payload = new byte[n];
                in.readFully(payload);
                return payload;
            }
        }
    }

    private int readLength() throws IOException {
        // readInt is big-endian. Reversing gives the little-endian length: bytes 05 00 00 00 read
        // as 0x05000000, which reverses to 5.
        return Integer.reverseBytes(in.readInt());
    }

    /** uint32 LE frame length, uint32 LE JSON length, the JSON, then the raw data. */
    private void sendFrame(String json, byte[] data) throws IOException {
        byte[] j = json.getBytes(StandardCharsets.UTF_8);
        // The leading 8 bytes are the two length fields. The frame length counts everything after
        // itself: a 20-byte JSON with 3 data bytes gives 4 + 20 + 3 = 27, in a 31-byte buffer.
        ByteBuffer frame = ByteBuffer.allocate(8 + j.length + data.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(4 + j.length + data.length).putInt(j.length).put(j).put(data);
        OutputStream out = peer.getOutputStream();
        out.write(frame.array());
        out.flush();
    }

    private static JSONObject json(byte[] payload) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        int length = b.getInt();
        // The JSON fills the whole payload, so the messages sent here carry no raw data after it.
        assertEquals(payload.length - 4, length);
        return new JSONObject(new String(payload, 4, length, StandardCharsets.UTF_8));
    }

    @Test
    public void v1MessageCarriesClassNameAndFieldsBothWays() throws Exception {
        MsgClientInfo info = new MsgClientInfo();
        info.platform = MsgClientInfo.PLATFORM_ANDROID;
        info.uniqueId = "teacher-1";
        info.admin = true;
        client.sendMsgAsync(null, info);

        JSONObject sent = json(readPayload());
        assertEquals("com.rentevio.ik.msg.MsgClientInfo", sent.getString("className"));
        JSONObject fields = new JSONObject(sent.getString("msgJson"));
        assertEquals("android", fields.getString("platform"));
        assertEquals("teacher-1", fields.getString("uniqueId"));
        assertTrue(fields.getBoolean("admin"));
        assertFalse("nulls are left out", fields.has("mac"));

        // msgJson is itself a quoted JSON string. The 3 bytes after the JSON arrive as
        // serverInfo.data.
        sendFrame("{\"className\":\"com.rentevio.ik.msg.MsgServerInfo\",\"msgJson\":"
                + JSONObject.quote("{\"name\":\"Room 1\",\"screenWidth\":1920,\"useable\":true}") + "}",
                new byte[]{1, 2, 3});
        Msg msg = received.poll(5, TimeUnit.SECONDS);
        MsgServerInfo serverInfo = (MsgServerInfo) msg;
        assertEquals("Room 1", serverInfo.name);
        assertEquals(1920, serverInfo.screenWidth);
        assertTrue(serverInfo.useable);
        assertArrayEquals(new byte[]{1, 2, 3}, serverInfo.data);

        // a class that is no Msg is dropped, and the link goes on
        sendFrame("{\"className\":\"java.lang.Thread\",\"msgJson\":\"{}\"}", new byte[0]);
        // Arriving after the dropped frame shows the link survived it.
        sendFrame("{\"className\":\"com.rentevio.ik.msg.MsgServerInfo\",\"msgJson\":\"{}\"}", new byte[0]);
        assertTrue(received.poll(5, TimeUnit.SECONDS) instanceof MsgServerInfo);
    }

    @Test
    public void v2MessageCarriesCmdDataFlowAndMsg() throws Exception {
        // Maps cmd names to message classes. Without it, "media-stop" could neither be written nor
        // read back.
        Commands.registerAll();
        MsgMediaStop stop = new MsgMediaStop();
        stop.session = 7;
        stop.setDataFlow(new DataFlow(null, DataFlow.Policy.ToTarget, new String[]{"dev-2"}));
        client.sendMsgAsync(null, stop);

        JSONObject sent = json(readPayload());
        // A v2 frame has cmd in place of className, and msg is a nested object, not a string.
        assertFalse(sent.has("className"));
        assertEquals("media-stop", sent.getString("cmd"));
        assertEquals(7, sent.getJSONObject("msg").getLong("session"));
        JSONObject flow = sent.getJSONObject("dataFlow");
        // The policy goes on the wire as its ordinal.
        assertEquals(DataFlow.Policy.ToTarget.ordinal(), flow.getInt("policy"));
        assertEquals("dev-2", flow.getJSONArray("dest").getString(0));

        // An unknown cmd is dropped, so the next message polled is the media-stop.
        sendFrame("{\"cmd\":\"no-such-cmd\",\"msg\":{}}", new byte[0]);
        sendFrame("{\"cmd\":\"media-stop\",\"dataFlow\":{\"source\":\"server\",\"policy\":1,\"dest\":[\"me\"]},"
                + "\"msg\":{\"session\":9}}", new byte[]{4});
        MsgMediaStop reply = (MsgMediaStop) received.poll(5, TimeUnit.SECONDS);
        assertEquals(9, reply.session);
        assertEquals("server", reply.getDataFlow().getSource());
        // The one byte after the JSON.
        assertEquals(1, reply.dataLength);
    }

    @Test
    public void idleLinkSendsHeartbeatsAndDropsAfterThirtySilentSeconds() throws Exception {
        // Robolectric's clock, which the client reads through the instrumented package. 5.1 s is
        // just past the 5 s idle mark.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5_100));
        assertEquals("a heartbeat after 5 s idle", 0, readLength());

        // The peer never writes, so its silence counts from the connect. Reads go on, taking
        // heartbeats, until 1.5 s pass without a frame.
        peer.setSoTimeout(1500);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        try {
            while (true) {
                readLength();
            }
        } catch (SocketTimeoutException stillOpen) {
            // 25 s without a byte from the peer: the link stays
        }
        assertTrue(client.isConnected());

        peer.setSoTimeout(5000);
        // 5.1 + 20 + 6 = 31.1 s of silence, past the 30 s limit.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        try {
            while (true) {
                readLength();
            }
        } catch (EOFException | java.net.SocketException dropped) {
            // past 30 s of silence the client closes the socket
        }
    }
}
