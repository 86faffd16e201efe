package com.rentevio.smartclass.fss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentevio.host.BigScreenRig;
import com.rentevio.host.BigScreenTest;
import com.rentevio.host.Host;
import com.rentevio.smartclass.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The classroom's shared files through the handler the link registers: a file uploaded into a
 * folder, a shared file downloaded into the app's files, one removed, and a file the server lacks
 * refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedFilesTest extends BigScreenTest {

    /** What a file operation reported: "ok <result>", "fail <code>". */
    private static final class Outcome extends AbsFileOperationState {
        /**
         * Set from the file operation callbacks while Host.until polls it from another thread,
         * hence volatile.
         */
        volatile String result;

        @Override
        public void onSuccess(FileShareEventHander hander, String result) {
            this.result = "ok " + result;
        }

        @Override
        public void onFail(FileShareEventHander hander, int errorCode) {
            this.result = "fail " + errorCode;
        }
    }

    @Test
    public void uploadDownloadRemoveAndAMissingFile() throws Exception {
        File screen = folder.newFolder("screen");
        File shared = new File(screen, "classroom");
        shared.mkdirs();
        // 300000 bytes from a fixed seed (3), so the content repeats on every run. The download is
        // compared byte for byte.
        byte[] worksheet = new byte[300000];
        new java.util.Random(3).nextBytes(worksheet);
        Files.write(new File(shared, "worksheet.bin").toPath(), worksheet);
        // The screen folder is the rig's root, and its classroom subfolder is the shared folder
        // the assertions read from.
        rig = new BigScreenRig(screen, "--students", "s1:Alice");
        rig.launch();
        assertTrue(rig.connect());
        assertTrue(Host.until(() -> Config.getRemoteControl() != null && Config.getRemoteControl().isOnline()));
        FileShareEventHander files = Config.getRemoteControl().findEventHandler(FileShareEventHander.class);

        File notes = folder.newFile("notes.txt");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("chapter 3".getBytes());
        }
        Outcome upload = new Outcome();
        // "lessons" is relative to the shared folder: the upload lands at
        // classroom/lessons/notes.txt.
        files.uploadFile(notes, "lessons", (String) null, upload);
        assertTrue("uploaded", Host.until(() -> upload.result != null));
        assertTrue(upload.result, upload.result.startsWith("ok"));
        assertEquals("chapter 3", new String(Files.readAllBytes(new File(shared, "lessons/notes.txt").toPath())));

        List<FileInfo> listed = new ArrayList<>();
        // The listener must be set before listFilesAsync, or the listing is missed.
        files.setOnFileShareListener(root -> {
            if (root != null && root.getChildren() != null) {
                listed.addAll(java.util.Arrays.asList(root.getChildren()));
            }
        });
        files.listFilesAsync();
        // Two entries: worksheet.bin and the lessons folder just made by the upload. Their order
        // is not fixed, so the sheet is picked by name.
        assertTrue(Host.until(() -> listed.size() == 2));
        FileInfo sheet = listed.get(0).getName().equals("worksheet.bin") ? listed.get(0) : listed.get(1);
        Outcome download = new Outcome();
        files.getFile(sheet, download);
        assertTrue("downloaded", Host.until(() -> download.result != null));
        assertTrue(download.result, download.result.startsWith("ok"));
        // A result of "ok <path>" minus its three-character prefix is the local file the download
        // wrote.
        assertArrayEquals("whole, in chunks", worksheet, Files.readAllBytes(new File(download.result.substring(3)).toPath()));

        Outcome remove = new Outcome();
        files.removeFile(sheet, remove);
        assertTrue("removed", Host.until(() -> remove.result != null));
        assertTrue(remove.result, remove.result.startsWith("ok"));
        assertFalse(new File(shared, "worksheet.bin").exists());

        Outcome missing = new Outcome();
        // The same FileInfo, now removed on the server, is refused with code 31.
        files.getFile(sheet, missing);
        assertTrue(Host.until(() -> missing.result != null));
        assertEquals("the server lacks it", "fail 31", missing.result);
    }
}
