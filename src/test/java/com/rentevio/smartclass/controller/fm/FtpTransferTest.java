package com.rentevio.smartclass.controller.fm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.rentevio.host.BigScreenRig;
import com.rentevio.host.BigScreenTest;
import com.rentevio.host.Host;
import com.rentevio.smartclass.controller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

/**
 * The file viewer's transfers with the big screen's FTP server, as its download and upload
 * buttons start them: the task dialog shows the task to its end, and the viewer reports it.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpTransferTest extends BigScreenTest {

    private static String snackbar(FileViewer viewer) {
        View text = viewer.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    @Test
    public void downloadAndUploadWithTheTaskDialog() throws Exception {
        File screen = folder.newFolder("screen");
        byte[] bytes = new byte[100000];
        new Random(7).nextBytes(bytes);
        new File(screen, "lessons").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(screen, "lessons/plan.docx"))) {
            out.write(bytes);
        }
        rig = new BigScreenRig(screen);
        rig.launch();
        assertTrue(rig.connect());
        FileViewer viewer = Robolectric.buildActivity(FileViewer.class).setup().get();
        String ftp = "ftp://anonymous:@" + rig.lanIp + ":" + rig.ftpPort;

        // download a folder from the screen into the phone's download folder
        File downloads = folder.newFolder("downloads");
        long id = FileManager.getInstance().downloadFiles(viewer,
                Collections.singletonList(new XFile(Uri.parse(ftp + "/lessons"), true)), new XFile(Uri.fromFile(downloads), true));
        assertTrue(id > 0);
        TaskDialog dialog = new TaskDialog(viewer, id);
        dialog.setTitle(R.string.controller__downloading);
        dialog.show();
        assertTrue("the dialog closes when the task ends", Host.until(() -> !dialog.isShowing()));
        assertArrayEquals(bytes, Files.readAllBytes(new File(downloads, "lessons/plan.docx").toPath()));
        assertTrue("the viewer says so", Host.until(() -> viewer.getString(R.string.controller__download_successful).equals(snackbar(viewer))));

        // a move deletes the folder on the screen only once all of it is downloaded
        File moved = folder.newFolder("moved");
        File blocker = new File(moved, "lessons/plan.docx");
        assertTrue("a folder stands where the file would land", new File(blocker, "keep").mkdirs());
        new FtpDownloadTask(viewer, Collections.singletonList(new XFile(Uri.parse(ftp + "/lessons"), true)), moved, true).run();
        assertTrue("a part failed: the screen keeps it", new File(screen, "lessons/plan.docx").isFile());
        assertTrue(new File(blocker, "keep").delete() && blocker.delete());
        new FtpDownloadTask(viewer, Collections.singletonList(new XFile(Uri.parse(ftp + "/lessons"), true)), moved, true).run();
        assertArrayEquals(bytes, Files.readAllBytes(blocker.toPath()));
        assertFalse("moved off the screen", new File(screen, "lessons").exists());

        // upload a phone file to the screen's Upload folder
        File notes = new File(folder.newFolder("phone"), "notes.txt");
        Files.write(notes.toPath(), "homework: page 12".getBytes());
        long up = FileManager.getInstance().uploadFiles(viewer,
                Collections.singletonList(new XFile(Uri.fromFile(notes), false)), new XFile(Uri.parse(ftp + "/Upload"), true));
        TaskDialog upDialog = new TaskDialog(viewer, up);
        upDialog.show();
        assertTrue(Host.until(() -> !upDialog.isShowing()));
        assertEquals("homework: page 12", new String(Files.readAllBytes(new File(screen, "Upload/notes.txt").toPath())));
        assertTrue(Host.until(() -> viewer.getString(R.string.controller__upload_successful).equals(snackbar(viewer))));

        // a large download cancelled from its dialog while it runs
        try (java.io.RandomAccessFile film = new java.io.RandomAccessFile(new File(screen, "film.mp4"), "rw")) {
            film.setLength(1L << 30);
        }
        File again = folder.newFolder("again");
        long running = FileManager.getInstance().downloadFiles(viewer,
                Collections.singletonList(new XFile(Uri.parse(ftp + "/film.mp4"), false)), new XFile(Uri.fromFile(again), true));
        TaskDialog cancelDialog = new TaskDialog(viewer, running);
        cancelDialog.show();
        assertTrue("it runs", Host.until(() -> new File(again, "film.mp4").length() > 0));
        ((android.view.ViewGroup) ((android.view.ViewGroup) cancelDialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        assertTrue(Host.until(() -> !cancelDialog.isShowing()));
        assertTrue("the cancel is reported", Host.until(() -> viewer.getString(R.string.controller__download_canceled).equals(snackbar(viewer))));
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue(latest == cancelDialog);
    }
}
