package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rentevio.smartclass.msg2.Commands;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the classroom server, which relays the teacher app's messages to the students:
 * register, handshake and session (v1 MsgHD* or v2 register/handshake/server-info), the roster,
 * the drawer's switch buttons, file sharing progress, thumbnails and the fss file-* exchange over
 * a folder. Every v2 message it sends carries dataFlow.source.
 */
final class Classroom {

    static final String MSG = "com.rentevio.smartclass.msg.";
    static final String SERVER_ID = "classroom-server";
    private static final int CHUNK = 131072;
    /** MsgSwitchButton taskId -> the MsgSwitchButtonState field it switches */
    private static final Map<Integer, String> BUTTONS = new HashMap<>();

    static {
        BUTTONS.put(1, "taskTestActivated");
        BUTTONS.put(2, "taskRaceActivated");
        BUTTONS.put(4, "reviewActivated");
        BUTTONS.put(5, "taskDesktopLiveActivated");
        BUTTONS.put(9, "taskLockAllActivated");
        BUTTONS.put(11, "taskRandomActivated");
        BUTTONS.put(13, "hourglassActivated");
    }

    private final StandIn options;
    final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final JsonObject buttons = new JsonObject();
    private ServerSocket server;

    Classroom(StandIn options) {
        this.options = options;
        for (String field : BUTTONS.values()) {
            buttons.addProperty(field, false);
        }
        buttons.addProperty("review2Activated", false);
    }

    void start() throws IOException {
        server = new ServerSocket(options.classPort, 50, InetAddress.getByName(options.bind));
        Link.accept(server, "classroom", socket -> {
            Session session = new Session(socket);
            sessions.add(session);
            return session;
        });
    }

    void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Session s : sessions) {
            s.close();
        }
    }

    static boolean isCmd(String name) {
        return Commands.CMDS.containsKey(name) || name.startsWith("file-") || name.equals("client-list");
    }

    static Wire.Message v1(String simpleName, JsonObject fields) {
        return Wire.v1(simpleName.contains(".") ? simpleName : MSG + simpleName, fields);
    }

    final class Session extends Link {
        private boolean handshaken;
        private String clientId;
        private final Map<Long, OutputStream> uploads = new HashMap<>();
        private final Map<Long, File> uploadFiles = new HashMap<>();
        private final Map<Long, RandomAccessFile> downloads = new HashMap<>();
        private final Map<Long, String> clientPaths = new HashMap<>();

        Session(Socket socket) throws IOException {
            super(socket, "class");
        }

        /** count H.264 key frames of the media stream session, 40 ms apart, on their own thread. */
        void frames(long session, int count) {
            StandIn.thread("classroom-frames", () -> {
                H264 encoder = new H264(8, 6);
                for (int i = 0; i < count && !closed; i++) {
                    Wire.Message data = v2("media-data-v", Wire.fields("session", session, "keyFrame", true));
                    data.data = encoder.nextFrame();
                    send(data);
                    try {
                        Thread.sleep(40);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });
        }

        /** A v2 message from the server to this app. */
        Wire.Message v2(String cmd, JsonObject fields) {
            JsonObject flow = new JsonObject();
            flow.addProperty("source", SERVER_ID);
            flow.addProperty("policy", 1);
            JsonArray dest = new JsonArray();
            if (clientId != null) {
                dest.add(clientId);
            }
            flow.add("dest", dest);
            return Wire.v2(cmd, fields, flow);
        }

        @Override
        void onOpen() {
        }

        @Override
        void onClosed() {
            sessions.remove(this);
        }

        @Override
        void onMessage(Wire.Message m) {
            switch (m.name()) {
                case "MsgHDRegisterInfo":
                    clientId = m.getString("uniqueId");
                    if (!handshaken) {
                        handshaken = true;
                        send(v1("MsgHDHandshake", Wire.fields("tag", UUID.randomUUID().toString())));
                    } else {
                        send(v1("MsgHDSessionInfo", Wire.fields("sessionId", 1L, "teacherId", "teacher-1",
                                "teacherName", options.teacherName, "classId", "class-1", "className", options.className,
                                "ftpUrl", options.ftpUrl(), "httpUrl", options.httpUrl())));
                        sendRoster();
                    }
                    break;
                case "register":
                    clientId = m.getString("devId");
                    if (!handshaken) {
                        handshaken = true;
                        send(v2("handshake", Wire.fields("tag", UUID.randomUUID().toString())));
                    } else {
                        send(v2("server-info", Wire.fields("devId", SERVER_ID, "name", options.className, "platform", "linux",
                                "httpUrl", options.httpUrl(), "screenWidth", options.screenWidth, "screenHeight", options.screenHeight)));
                    }
                    break;
                case "MsgSwitchButton":
                    String field = BUTTONS.get(m.getInt("taskId", -1));
                    if (field != null) {
                        synchronized (buttons) {
                            buttons.addProperty(field, m.getInt("action", 0) == 1);
                            send(v1("MsgSwitchButtonState", buttons.deepCopy()));
                        }
                    }
                    break;
                case "MsgFiles":
                    if (m.getInt("action", -1) == 1 && m.fields.has("receivers")) {
                        JsonArray urls = m.fields.getAsJsonArray("urls");
                        int[] progress = new int[urls.size()];
                        Arrays.fill(progress, options.shareProgress);
                        for (JsonElement receiver : m.fields.getAsJsonArray("receivers")) {
                            send(v1("MsgFiles", Wire.fields("action", 2, "studentId", receiver.getAsString(),
                                    "urls", urls, "progress", progress)));
                        }
                    }
                    break;
                case "request-thumbnail":
                    Wire.Message thumbnail = v2("thumbnail", Wire.fields("devName", options.name, "requestCode", m.getInt("requestCode", 0)));
                    thumbnail.data = Files.jpeg(m.getInt("width", 240), m.getInt("width", 240) * 3 / 4, "thumbnail");
                    send(thumbnail);
                    break;
                default:
                    if (m.name().startsWith("file-")) {
                        fss(m);
                    }
                    break;
            }
        }

        private void sendRoster() {
            if (options.students.isEmpty()) {
                return;
            }
            send(v1("MsgClearStudentRoster", new JsonObject()));
            JsonArray students = new JsonArray();
            for (String[] s : options.students) {
                students.add(Wire.fields("id", s[0], "name", s[1], "online", true));
            }
            send(v1("MsgStudentRoster", Wire.fields("students", students)));
        }

        /** The file-* exchange over the shared folder; every step is acknowledged. */
        private void fss(Wire.Message m) {
            long session = m.getLong("session");
            File root = options.sharedDir();
            try {
                switch (m.cmd) {
                    case "file-req-sync":
                        send(v2("file-list", Wire.fields("files", Files.fileInfo(root, root))));
                        break;
                    case "file-verify":
                        File known = Files.findByQuickMd5(root, m.getString("quickMd5"));
                        send(v2("file-verify-ack", Wire.fields("session", session, "error", known != null,
                                "errorCode", known != null ? 1 : 0, "filePath", known != null ? Files.relative(root, known) : null)));
                        break;
                    case "file-start":
                        if (downloads.containsKey(session)) {
                            break; // the app's answer to our own file-start comes as file-ack
                        }
                        File target = new File(new File(root, m.getString("dir") == null ? "" : m.getString("dir")),
                                new File(m.getString("fileName")).getName());
                        target.getParentFile().mkdirs();
                        uploadFiles.put(session, target);
                        uploads.put(session, new FileOutputStream(target));
                        send(v2("file-ack", Wire.fields("session", session, "error", false, "errorCode", 0, "filePath", Files.relative(root, target))));
                        break;
                    case "file-data":
                        uploads.get(session).write(m.data);
                        send(v2("file-ack", Wire.fields("session", session, "error", false, "errorCode", 0)));
                        break;
                    case "file-close":
                        OutputStream out = uploads.remove(session);
                        if (out != null) {
                            out.close();
                            File done = uploadFiles.remove(session);
                            StandIn.print("class --", "received " + done + " (" + done.length() + " bytes)");
                            send(v2("file-ack", Wire.fields("session", session, "error", false, "errorCode", 0, "filePath", Files.relative(root, done))));
                        }
                        break;
                    case "file-req-get":
                        File source = new File(root, m.getString("filePath"));
                        if (!source.isFile()) {
                            send(v2("file-rsp-get", Wire.fields("session", session, "error", true, "errorCode", 31, "errorMessage", "not found")));
                            break;
                        }
                        downloads.put(session, new RandomAccessFile(source, "r"));
                        send(v2("file-start", Wire.fields("session", session, "fileSize", source.length(), "fileName", source.getName(), "dir", "")));
                        break;
                    case "file-ack":
                        nextChunk(session, m);
                        break;
                    case "file-req-remove":
                        File removed = new File(root, m.getString("linkPath"));
                        boolean deleted = Files.delete(removed);
                        send(v2("file-rsp-remove", Wire.fields("session", session, "error", !deleted, "errorMessage", deleted ? null : "not found")));
                        break;
                    case "file-req-append":
                        File from = new File(root, m.getString("filePath"));
                        File link = new File(root, m.getString("linkPath"));
                        link.getParentFile().mkdirs();
                        boolean moved = from.isFile() && (from.equals(link) || from.renameTo(link));
                        send(v2("file-rsp-append", Wire.fields("session", session, "error", !moved, "errorMessage", moved ? null : "not found")));
                        break;
                    default:
                        break;
                }
            } catch (IOException e) {
                StandIn.print("class !!", e.toString());
            }
        }

        /** Download: each ack of the app asks for the next chunk; the end is file-close and file-rsp-get. */
        private void nextChunk(long session, Wire.Message ack) throws IOException {
            RandomAccessFile source = downloads.get(session);
            if (source == null) {
                return;
            }
            if (ack.getString("filePath") != null) {
                clientPaths.put(session, ack.getString("filePath"));
            }
            if (ack.fields.has("error") && ack.fields.get("error").getAsBoolean()) {
                downloads.remove(session).close();
                send(v2("file-rsp-get", Wire.fields("session", session, "error", true, "errorCode", ack.getInt("errorCode", 5),
                        "filePath", clientPaths.remove(session))));
                return;
            }
            byte[] chunk = new byte[(int) Math.min(CHUNK, source.length() - source.getFilePointer())];
            if (chunk.length > 0) {
                source.readFully(chunk);
                Wire.Message data = v2("file-data", Wire.fields("session", session));
                data.data = chunk;
                send(data);
                return;
            }
            downloads.remove(session).close();
            send(v2("file-close", Wire.fields("session", session)));
            send(v2("file-rsp-get", Wire.fields("session", session, "error", false, "errorCode", 0, "filePath", clientPaths.remove(session))));
        }
    }
}
