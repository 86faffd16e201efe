package standin;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the classroom big screen: remote-control sessions on TCP (MsgServerInfo on accept,
 * which also answers the app's TCP probe) and discovery on UDP ("hello" answered with
 * [uint32 LE length][MsgServerInfo]). It answers the requests the app waits for; the rest is
 * printed, and a person plays the screen's other side from standard input.
 */
final class BigScreen {

    static final String MSG = "com.rentevio.ik.msg.";
    /** the tools whose open/close requests the screen confirms with a state message */
    private static final String[][] TOOLS = {
            {"MsgBrush", "MsgBrushState"}, {"MsgSpot", "MsgSpotState"},
            {"MsgGlass", "MsgGlassState"}, {"MsgDrawingBoard", "MsgDrawingBoardState"}};

    private final StandIn options;
    final List<Session> sessions = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    private DatagramSocket udp;

    BigScreen(StandIn options) {
        this.options = options;
    }

    void start() throws IOException {
        InetAddress any = InetAddress.getByName(options.bind);
        server = new ServerSocket(options.ikPort, 50, any);
        udp = new DatagramSocket(options.udpPort, any);
        Link.accept(server, "big-screen", socket -> {
            Session session = new Session(socket);
            sessions.add(session);
            return session;
        });
        StandIn.thread("big-screen-discovery", () -> {
            byte[] buffer = new byte[1024];
            while (!udp.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    udp.receive(packet);
                    String query = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                    StandIn.print("udp <-", query + " from " + packet.getSocketAddress());
                    if (query.startsWith("hello")) {
                        byte[] payload = Wire.encode(serverInfo());
                        byte[] reply = ByteBuffer.allocate(4 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                                .putInt(payload.length).put(payload).array();
                        udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                        StandIn.print("udp ->", "MsgServerInfo to " + packet.getSocketAddress());
                    }
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        udp.close();
        for (Session s : sessions) {
            s.close();
        }
    }

    Wire.Message serverInfo() {
        JsonObject f = new JsonObject();
        f.addProperty("name", options.name);
        f.addProperty("platform", "windows");
        f.addProperty("type", "standin");
        f.addProperty("httpUrl", options.httpUrl());
        f.addProperty("ftpUrl", options.ftpUrl());
        f.addProperty("screenWidth", options.screenWidth);
        f.addProperty("screenHeight", options.screenHeight);
        f.addProperty("maxClients", options.maxClients);
        f.addProperty("version5x", true);
        f.addProperty("useable", !options.busy);
        return Wire.v1(MSG + "MsgServerInfo", f);
    }

    static Wire.Message message(String simpleName, Object... fields) {
        return Wire.v1(MSG + simpleName, Wire.fields(fields));
    }

    final class Session extends Link {
        private final H264 encoder = new H264(8, 6);
        private volatile long liveSession = -1;
        private int volume = 50;
        private final Map<Long, OutputStream> uploads = new HashMap<>();
        private final Map<Long, File> uploadFiles = new HashMap<>();
        private OutputStream streamed;
        private long streamedBytes;

        Session(Socket socket) throws IOException {
            super(socket, "ik");
        }

        @Override
        void onOpen() {
            send(serverInfo());
        }

        @Override
        void onClosed() {
            liveSession = -1;
            sessions.remove(this);
        }

        @Override
        void onMessage(Wire.Message m) {
            String name = m.name();
            for (String[] tool : TOOLS) {
                int action = m.getInt("action", -1);
                if (tool[0].equals(name) && (action == 0 || action == 1)) {
                    send(message(tool[1], "state", action));
                }
            }
            switch (name) {
                case "MsgLive":
                    live(m.getLong("sessionId"), m.getInt("action", 0) == 1);
                    break;
                case "MsgGetVolume":
                    send(message("MsgVolume", "volume", volume));
                    break;
                case "MsgVolume":
                    volume = m.getInt("volume", volume);
                    send(message("MsgVolume", "volume", volume));
                    break;
                case "MsgScreenshot":
                    send(message("MsgScreenshotResult", "url", options.httpUrl() + Files.SCREENSHOT));
                    break;
                case "MsgPPT":
                    if (m.getInt("action", -1) == 1) {
                        send(message("MsgPPT", "action", 4, "slideIndex", m.getInt("slideIndex", 0)));
                    }
                    break;
                case "MsgMediaPlay":
                    int play = m.getInt("action", -1);
                    if (play == 0 || play == 2 || play == 3) {
                        send(message("MsgMediaPlayState", "state", play));
                    }
                    break;
                case "MsgMediaRecord":
                    int record = m.getInt("action", -1);
                    if (record >= 0 && record <= 3) {
                        send(message("MsgMediaRecordState", "state", record, "paused", record == 2));
                    }
                    break;
                case "MsgFile":
                    file(m);
                    break;
                case "MsgMediaPlayer":
                    mediaPlayer(m);
                    break;
                default:
                    break;
            }
        }

        private void live(long sessionId, boolean open) {
            if (!open) {
                if (liveSession == sessionId) {
                    liveSession = -1;
                    send(message("MsgLiveClose", "sessionId", sessionId));
                }
                return;
            }
            if (liveSession == sessionId) {
                return;
            }
            liveSession = sessionId;
            send(message("MsgLiveOpen", "sessionId", sessionId, "width", encoder.width(), "height", encoder.height(),
                    "frameRate", 25, "bitrate", 400_000, "codecId", 0, "pixelFormat", 0));
            StandIn.thread("big-screen-live", () -> {
                while (liveSession == sessionId && !closed) {
                    Wire.Message data = message("MsgLiveData", "sessionId", sessionId, "keyFrame", true, "flag", 0);
                    data.data = encoder.nextFrame();
                    send(data);
                    StandIn.sleep(200);
                }
            });
        }

        /** Check (4): not found unless uploaded before; create (1), data (2), verify (3), open (0). */
        private void file(Wire.Message m) {
            long id = m.getLong("fileId");
            try {
                switch (m.getInt("action", -2)) {
                    case 4:
                        File known = Files.findByMd5(options.uploadDir(), m.getString("md5"));
                        if (known != null) {
                            StandIn.print("ik --", "opens " + known);
                        } else {
                            send(message("MsgFile", "fileId", id, "action", -1, "filePath", m.getString("filePath")));
                        }
                        break;
                    case 1:
                        File target = new File(options.uploadDir(), new File(m.getString("fileName")).getName());
                        uploadFiles.put(id, target);
                        uploads.put(id, new FileOutputStream(target));
                        break;
                    case 2:
                        OutputStream out = uploads.get(id);
                        if (out != null) {
                            out.write(m.data);
                        }
                        break;
                    case 3:
                        OutputStream done = uploads.remove(id);
                        if (done != null) {
                            done.close();
                            StandIn.print("ik --", "received " + uploadFiles.get(id) + " (" + uploadFiles.get(id).length() + " bytes)");
                        }
                        break;
                    case 0:
                        StandIn.print("ik --", "opens " + uploadFiles.get(id) + " resType " + m.getInt("resType", 0));
                        break;
                    default:
                        break;
                }
            } catch (IOException e) {
                StandIn.print("ik !!", e.toString());
            }
        }

        /** Plays a streamed file as a player would: seek to 0, then read 64 KiB at a time to EOF. */
        private void mediaPlayer(Wire.Message m) {
            long session = m.getLong("session");
            try {
                switch (m.getInt("action", -1)) {
                    case 0:
                        File target = new File(options.uploadDir(), "streamed-" + new File(m.getString("fileName")).getName());
                        streamed = new FileOutputStream(target);
                        streamedBytes = 0;
                        send(message("MsgMediaPlayer", "action", 4, "session", session, "offset", 0, "whence", 0));
                        break;
                    case 5:
                        send(message("MsgMediaPlayer", "action", 1, "session", session, "bytes", 65536));
                        break;
                    case 2:
                        if (m.getLong("length") < 0) {
                            break;
                        }
                        if (streamed != null) {
                            streamed.write(m.data);
                            streamedBytes += m.data.length;
                        }
                        send(message("MsgMediaPlayer", "action", 1, "session", session, "bytes", 65536));
                        break;
                    case 3:
                        if (streamed != null) {
                            streamed.close();
                            streamed = null;
                            StandIn.print("ik --", "played " + streamedBytes + " bytes to the end");
                        }
                        break;
                    default:
                        break;
                }
            } catch (IOException e) {
                StandIn.print("ik !!", e.toString());
            }
        }
    }
}
