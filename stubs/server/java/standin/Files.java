package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

import javax.imageio.ImageIO;

/**
 * The stand-ins' file side: one folder served over HTTP (the JDK's server) and FTP (Apache
 * FtpServer, anonymous, writable), a screenshot picture, and the fss file descriptions.
 */
final class Files {

    static final String SCREENSHOT = "screenshot.jpg";

    private final StandIn options;
    private HttpServer http;
    private FtpServer ftp;

    Files(StandIn options) {
        this.options = options;
    }

    void start() throws IOException, FtpException {
        File root = options.dir;
        root.mkdirs();
        options.uploadDir().mkdirs();
        options.sharedDir().mkdirs();
        java.nio.file.Files.write(new File(root, SCREENSHOT).toPath(), jpeg(options.screenWidth / 4, options.screenHeight / 4, options.name));

        http = HttpServer.create(new InetSocketAddress(options.bind, options.httpPort), 0);
        http.createContext("/", exchange -> {
            // the request path as sent ("//Data/x.jpg" is a path, not an authority), without its query
            String path = URLDecoder.decode(exchange.getRequestURI().toString().split("\\?")[0], "UTF-8");
            File file = new File(root, path);
            StandIn.print("http <-", exchange.getRequestMethod() + " " + path);
            if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, file.length());
            try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
                in.transferTo(out);
            }
        });
        http.start();

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(options.bind);
        listener.setPort(options.ftpPort);
        factory.addListener("default", listener.createListener());
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(root.getAbsolutePath());
        anonymous.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(anonymous);
        ftp = factory.createServer();
        ftp.start();
    }

    void stop() {
        http.stop(0);
        ftp.stop();
    }

    static byte[] jpeg(int width, int height, String label) {
        BufferedImage image = new BufferedImage(Math.max(width, 16), Math.max(height, 16), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1565C0));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.WHITE);
        g.drawString(label, 8, image.getHeight() / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static String relative(File root, File file) {
        Path path = root.toPath().relativize(file.toPath());
        return "/" + path.toString().replace(File.separatorChar, '/');
    }

    /** An fss FileInfo: the folder with its children. */
    static JsonObject fileInfo(File root, File file) throws IOException {
        JsonObject info = new JsonObject();
        info.addProperty("directory", file.isDirectory());
        info.addProperty("fileName", file.getName());
        info.addProperty("filePath", relative(root, file));
        info.addProperty("fileSize", file.isDirectory() ? 0 : file.length());
        info.addProperty("lastModified", file.lastModified());
        info.addProperty("fileId", relative(root, file));
        info.addProperty("ownerId", Classroom.SERVER_ID);
        if (file.isDirectory()) {
            JsonArray children = new JsonArray();
            File[] list = file.listFiles();
            if (list != null) {
                for (File child : list) {
                    children.add(fileInfo(root, child));
                }
            }
            info.add("children", children);
        } else {
            info.addProperty("quickMd5", quickMd5(file));
        }
        return info;
    }

    /** MD5 hex of the file, or of its first and last 2 MiB when it is over 4 MiB. */
    static String quickMd5(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            long part = 2L * 1024 * 1024;
            byte[] buffer = new byte[65536];
            if (in.length() <= 2 * part) {
                digest(in, md5, buffer, in.length());
            } else {
                digest(in, md5, buffer, part);
                in.seek(in.length() - part);
                digest(in, md5, buffer, part);
            }
            return hex(md5.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) {
                md5.update(buffer, 0, n);
            }
            return hex(md5.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void digest(RandomAccessFile in, MessageDigest md5, byte[] buffer, long bytes) throws IOException {
        while (bytes > 0) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, bytes));
            if (n < 0) {
                return;
            }
            md5.update(buffer, 0, n);
            bytes -= n;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static File findByQuickMd5(File dir, String md5) throws IOException {
        return find(dir, md5, true);
    }

    static File findByMd5(File dir, String md5) throws IOException {
        return find(dir, md5, false);
    }

    private static File find(File dir, String md5, boolean quick) throws IOException {
        File[] list = dir.listFiles();
        if (md5 == null || list == null) {
            return null;
        }
        for (File f : list) {
            File found = f.isDirectory() ? find(f, md5, quick) : (md5.equalsIgnoreCase(quick ? quickMd5(f) : md5(f)) ? f : null);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
