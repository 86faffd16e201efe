package com.rentevio.smartclass.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.rentevio.host.BigScreenRig;
import com.rentevio.host.BigScreenTest;
import com.rentevio.host.Host;
import com.rentevio.smartclass.controller.fm.FileViewer;
import com.rentevio.smartclass.teaapp.MainControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

import standin.StandIn;

/**
 * Files to the big screen, picked in the file viewer (resources button): a document the screen
 * lacks is uploaded in chunks and opened, a web address is opened as a URL, and a video is
 * streamed as the screen reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesToScreenTest extends BigScreenTest {

    /** The user picks uri in the file viewer the resources button opened. */
    private static void pick(MainControl activity, Uri uri) {
        // The viewer is started for a result, so its intent is taken from that queue and answered
        // with the picked uri.
        activity.findViewById(R.id.resources).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(viewer.getComponent().getClassName().equals(FileViewer.class.getName()));
        shadowOf(activity).receiveResult(viewer, Activity.RESULT_OK, new Intent().putExtra(FileViewer.EXTRA_RETURN_URI, uri));
    }

    private File file(String name, int size) throws Exception {
        File file = new File(folder.newFolder(), name);
        byte[] bytes = new byte[size];
        // Seeding with the size makes the contents repeatable: files of the same size always get
        // the same bytes.
        new Random(size).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @Test
    public void documentsAreUploadedAndOpenedUrlsOpenedAndVideosStreamed() throws Exception {
        // The screen gets its own folder; uploads land under its "uploads" subfolder, which the
        // check below reads back.
        rig = new BigScreenRig(folder.newFolder("screen"));
        MainControl activity = rig.launch();
        assertTrue(rig.connect());

        File lesson = file("lesson.pdf", 40000);
        pick(activity, Uri.fromFile(lesson));
        assertTrue("the screen is asked whether it has the file", saw("ik <- MsgFile {"));
        assertTrue("the screen opens it after the upload", saw("ik -- opens"));
        File uploaded = new File(new File(folder.getRoot(), "screen/uploads"), "lesson.pdf");
        assertTrue(uploaded.getPath(), uploaded.exists());
        assertArrayEquals("uploaded in chunks, whole", Files.readAllBytes(lesson.toPath()), Files.readAllBytes(uploaded.toPath()));
        // 40000 bytes must arrive as several "action":2 lines, so a single-chunk upload fails
        // here.
        assertTrue("more than one chunk", StandIn.lines("\"action\":2").size() > 1);

        pick(activity, Uri.parse("https://example.org/lesson.html"));
        assertTrue("a web address is opened as such", saw("\"url\":\"https://example.org/lesson.html\""));
        // The first line naming the address has to be the MsgOpenURL request, not an upload.
        assertTrue(StandIn.lines("https://example.org/lesson.html").get(0).contains("ik <- MsgOpenURL"));

        File video = file("clip.mp4", 300000);
        pick(activity, Uri.fromFile(video));
        assertTrue("a video is streamed to the screen", saw("ik <- MsgMediaPlayer {"));
        // The video counts as streamed to its end only once some MsgMediaPlayer line carries
        // "length":-1.
        assertTrue("to its end", Host.until(() -> StandIn.lines("ik <- MsgMediaPlayer").stream().anyMatch(l -> l.contains("\"length\":-1"))));
    }
}
