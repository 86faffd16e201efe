package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the two programs the teacher app talks to, neither of which exists here: the
 * classroom big screen (remote control TCP 37453, discovery UDP 37452) and the classroom server
 * (TCP 39108), with the files both hand out over HTTP (19090) and FTP (2121). It prints every
 * message it receives, one per line, and sends messages typed on standard input:
 * <pre>
 *   ik MsgPPT {"action":2,"slideCount":3}       v1 com.rentevio.ik.msg.MsgPPT to the app
 *   class MsgUpdateServerInfo {"className":"7B"} v1 com.rentevio.smartclass.msg.*
 *   class media-stop {"session":1}              v2 (a registered cmd or file-*), with dataFlow.source
 *   class frames 1 10                           10 H.264 key frames (media-data-v) of stream session 1
 *   quit
 * </pre>
 * Options: --bind, --host (the address put into URLs), --ik-port, --udp-port, --class-port,
 * --http-port, --ftp-port, --dir, --name, --screen WxH, --max-clients, --busy, --share-progress,
 * --students id:name,id:name, --class-name, --teacher-name.
 */
public final class StandIn {

    String bind = "127.0.0.1";
    String host = "127.0.0.1";
    int ikPort = 37453;
    int udpPort = 37452;
    int classPort = 39108;
    int httpPort = 19090;
    int ftpPort = 2121;
    File dir = new File("target/standin");
    String name = "Stand-in big screen";
    int screenWidth = 1920;
    int screenHeight = 1080;
    int maxClients = 60;
    int shareProgress = 100;
    boolean busy;
    List<String[]> students = new ArrayList<>();
    String className = "Class 1";
    String teacherName = "Teacher";

    private BigScreen bigScreen;
    private Classroom classroom;
    private Files files;

    public static void main(String[] args) throws Exception {
        StandIn standIn = parse(args);
        standIn.start();
        print("--", "big screen tcp " + standIn.ikPort + ", udp " + standIn.udpPort + "; classroom tcp " + standIn.classPort
                + "; " + standIn.httpUrl() + " and " + standIn.ftpUrl() + " serve " + standIn.dir.getAbsolutePath());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("quit")) {
                break;
            }
            if (!line.trim().isEmpty()) {
                standIn.command(line.trim());
            }
        }
        standIn.stop();
    }

    public static StandIn parse(String... args) {
        StandIn s = new StandIn();
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : "";
            switch (args[i]) {
                case "--bind": s.bind = value; i++; break;
                case "--host": s.host = value; i++; break;
                case "--ik-port": s.ikPort = Integer.parseInt(value); i++; break;
                case "--udp-port": s.udpPort = Integer.parseInt(value); i++; break;
                case "--class-port": s.classPort = Integer.parseInt(value); i++; break;
                case "--http-port": s.httpPort = Integer.parseInt(value); i++; break;
                case "--ftp-port": s.ftpPort = Integer.parseInt(value); i++; break;
                case "--dir": s.dir = new File(value); i++; break;
                case "--name": s.name = value; i++; break;
                case "--max-clients": s.maxClients = Integer.parseInt(value); i++; break;
                case "--share-progress": s.shareProgress = Integer.parseInt(value); i++; break;
                case "--class-name": s.className = value; i++; break;
                case "--teacher-name": s.teacherName = value; i++; break;
                case "--busy": s.busy = true; break;
                case "--screen":
                    String[] size = value.split("x");
                    s.screenWidth = Integer.parseInt(size[0]);
                    s.screenHeight = Integer.parseInt(size[1]);
                    i++;
                    break;
                case "--students":
                    for (String student : value.split(",")) {
                        s.students.add(student.split(":", 2));
                    }
                    i++;
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        return s;
    }

    public void start() throws Exception {
        files = new Files(this);
        files.start();
        bigScreen = new BigScreen(this);
        bigScreen.start();
        classroom = new Classroom(this);
        classroom.start();
    }

    public void stop() {
        bigScreen.stop();
        classroom.stop();
        files.stop();
    }

    /** "ik Class {json}" or "class Class|cmd {json}": sends it to every connected app. */
    public void command(String line) {
        String[] parts = line.split("\\s+", 3);
        if (parts.length == 2 && parts[1].equals("drop")) {
            // "class drop" or "ik drop": the server closes the app's connections, as a network drop would
            for (Link session : parts[0].equals("ik") ? new ArrayList<Link>(bigScreen.sessions) : new ArrayList<Link>(classroom.sessions)) {
                session.close();
            }
            return;
        }
        if (parts.length < 2) {
            print("??", "ik <MsgClass> [json] | class <MsgClass|cmd> [json] | quit");
            return;
        }
        if (parts.length == 3 && parts[0].equals("class") && parts[1].equals("frames")) {
            // "class frames <session> <count>": that many H.264 key frames of the media stream session
            String[] args = parts[2].split("\\s+");
            for (Classroom.Session s : classroom.sessions) {
                s.frames(Long.parseLong(args[0]), Integer.parseInt(args[1]));
            }
            return;
        }
        String json = parts.length > 2 ? parts[2] : null;
        try {
            if (parts[0].equals("ik")) {
                String cls = parts[1].contains(".") ? parts[1] : BigScreen.MSG + parts[1];
                for (BigScreen.Session s : bigScreen.sessions) {
                    s.send(Wire.v1(cls, Wire.json(json)));
                }
            } else if (parts[0].equals("class")) {
                for (Classroom.Session s : classroom.sessions) {
                    s.send(Classroom.isCmd(parts[1]) ? s.v2(parts[1], Wire.json(json)) : Classroom.v1(parts[1], Wire.json(json)));
                }
            } else {
                print("??", "ik <MsgClass> [json] | class <MsgClass|cmd> [json] | quit");
            }
        } catch (RuntimeException e) {
            print("!!", "bad command: " + e.getMessage());
        }
    }

    String httpUrl() {
        return "http://" + host + ":" + httpPort + "/";
    }

    String ftpUrl() {
        return "ftp://" + host + ":" + ftpPort + "/";
    }

    File uploadDir() {
        return new File(dir, "uploads");
    }

    File sharedDir() {
        return new File(dir, "classroom");
    }

    /** Every line printed, for a test to wait on. */
    private static final List<String> LOG = new ArrayList<>();

    static synchronized void print(String direction, String text) {
        System.out.println(direction + " " + text);
        synchronized (LOG) {
            LOG.add(direction + " " + text);
            LOG.notifyAll();
        }
    }

    /** The lines printed so far that contain part. */
    public static List<String> lines(String part) {
        List<String> found = new ArrayList<>();
        synchronized (LOG) {
            for (String line : LOG) {
                if (line.contains(part)) {
                    found.add(line);
                }
            }
        }
        return found;
    }

    /** Forgets the lines printed so far. */
    public static void clearLog() {
        synchronized (LOG) {
            LOG.clear();
        }
    }

    static void thread(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
