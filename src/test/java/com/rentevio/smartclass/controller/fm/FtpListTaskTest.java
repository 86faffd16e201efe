package com.rentevio.smartclass.controller.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

/**
 * The file manager's FTP listing (FtpListTask over FtpTask and the ftp4j stand-in) against the
 * big screen stand-in's FTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpListTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandIn standIn;

    /**
     * Stops the server after each test so its ports are released. It stays null if the test failed
     * before creating it.
     */
    @After
    public void tearDown() {
        if (standIn != null) {
            standIn.stop();
        }
    }

    /**
     * Binds port 0 and returns the port the system picked, closing the socket first.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Runs the listing on its own thread and waits at most 10 s. Idling the main looper then runs
     * anything the task posted there. If no answer arrived, get(0) throws.
     */
    private List<FileInfo> list(Uri directory, Uri http) throws Exception {
        final List<List<FileInfo>> results = new ArrayList<>();
        final List<Uri> answered = new ArrayList<>();
        Thread thread = new Thread(new FtpListTask(RuntimeEnvironment.getApplication(), directory, http, new FtpListTask.ResultListener() {
            @Override
            public void onList() {
            }

            @Override
            public void onResult(Uri ftpDirectory, List<FileInfo> files) {
                answered.add(ftpDirectory);
                results.add(files);
            }
        }));
        thread.start();
        thread.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("one answer, for the folder asked", directory, answered.get(0));
        return results.get(0);
    }

    @Test
    public void listsAFolderFoldersFirstWithoutDotFiles() throws Exception {
        int ftpPort = freePort();
        File root = folder.getRoot();
        // Every port is freshly picked. The FTP port is kept because the expected URIs contain it.
        standIn = StandIn.parse("--ik-port", String.valueOf(freePort()), "--udp-port", String.valueOf(freePort()),
                "--class-port", String.valueOf(freePort()), "--http-port", String.valueOf(freePort()),
                "--ftp-port", String.valueOf(ftpPort), "--dir", root.getPath());
        standIn.start();
        File lesson = new File(root, "lesson.pdf");
        try (FileOutputStream out = new FileOutputStream(lesson)) {
            out.write(new byte[1234]);
        }
        // A dot file that the listing must leave out.
        new File(root, ".hidden").createNewFile();

        // The assertions only check that thumbnails are built on this base address.
        Uri http = Uri.parse("http://127.0.0.1:19090");
        List<FileInfo> files = list(Uri.parse("ftp://anonymous:@127.0.0.1:" + ftpPort + "/"), http);
        List<String> names = new ArrayList<>();
        for (FileInfo file : files) {
            names.add(file.getName());
            assertFalse(file.getName().startsWith("."));
        }
        assertTrue(names.toString(), names.contains("lesson.pdf") && names.contains("uploads"));
        assertTrue("folders come first", files.get(0).isDirectory());
        FileInfo pdf = files.get(names.indexOf("lesson.pdf"));
        assertEquals(1234, pdf.size);
        // A file's URI is the folder URI plus its name, with the user part kept.
        assertEquals("ftp://anonymous:@127.0.0.1:" + ftpPort + "/lesson.pdf", pdf.getUri().toString());
        assertTrue("the thumbnail is the same path on the HTTP server", pdf.getThumbnail().toString().startsWith("http://127.0.0.1:19090/")
                && pdf.getThumbnail().getPath().endsWith("/lesson.pdf"));

        // No user part here. A missing folder still gets exactly one answer, with an empty list.
        assertTrue("a folder that isn't there gives an empty list", list(Uri.parse("ftp://127.0.0.1:" + ftpPort + "/missing"), http).isEmpty());
    }
}
