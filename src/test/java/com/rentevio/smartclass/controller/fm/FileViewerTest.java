package com.rentevio.smartclass.controller.fm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rentevio.host.BigScreenRig;
import com.rentevio.host.BigScreenTest;
import com.rentevio.host.Host;
import com.rentevio.smartclass.controller.R;
import com.rentevio.smartclass.teaapp.MainControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/**
 * The file viewer the resources button opens, on the big screen's files: adding a folder to the
 * favourites (its messages for an empty folder, one over the size limit and one the screen can't
 * list), the favourites (delete some, clear, open one), multi-select download from the screen,
 * the class records folder, and the system picker.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h1600dp")
public class FileViewerTest extends BigScreenTest {

    /**
     * The list on the page shown in the fragment tagged "content".
     */
    private static RecyclerView list(FileViewer viewer) {
        return ScreenResourcesTest.findList(viewer.getSupportFragmentManager().findFragmentByTag("content").getView());
    }

    /** The row of the current page whose name is name, or null. */
    private static View row(FileViewer viewer, String name) {
        RecyclerView list = list(viewer);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Row layouts name their label either R.id.name or R.id.text. Only rows currently laid
            // out are searched.
            TextView label = child.findViewById(R.id.name) != null ? child.findViewById(R.id.name) : child.findViewById(R.id.text);
            if (label != null && name.contentEquals(label.getText())) {
                return child;
            }
        }
        return null;
    }

    /**
     * Both the adapter count and the laid-out row count must match. This relies on the tall screen
     * qualifier putting every row on screen.
     */
    private static boolean shows(FileViewer viewer, int count) throws InterruptedException {
        return Host.until(() -> list(viewer) != null && list(viewer).getAdapter() != null && list(viewer).getAdapter().getItemCount() == count
                && list(viewer).getChildCount() == count);
    }

    /**
     * Compares the latest toast as text. No toast yet reads as "null" and never matches.
     */
    private static boolean toasted(FileViewer viewer, int message) throws InterruptedException {
        return Host.until(() -> viewer.getString(message).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * Clicking resources only records the started intent, so the viewer is built from that same
     * intent here.
     */
    private static FileViewer open(MainControl main) {
        main.findViewById(R.id.resources).performClick();
        return Robolectric.buildActivity(FileViewer.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    @Test
    public void favouritesFromTheScreenDownloadsRecordsAndThePicker() throws Exception {
        File screen = folder.newFolder("screen");
        new File(screen, "lessons").mkdirs();
        Files.write(new File(screen, "lessons/plan.docx").toPath(), new byte[5000]);
        Files.write(new File(screen, "lessons/notes.txt").toPath(), "page 12".getBytes());
        new File(screen, "empty").mkdirs();
        new File(screen, "big").mkdirs();
        try (RandomAccessFile huge = new RandomAccessFile(new File(screen, "big/film.mp4"), "rw")) {
            // A sparse file of 101 MiB (105,906,176 bytes) puts the folder over the 100 MB limit
            // without writing data.
            huge.setLength(101L * 1024 * 1024);
        }
        new File(screen, "gone").mkdirs();
        new File(screen, "Rec").mkdirs();
        Files.write(new File(screen, "Rec/lesson1.mp4").toPath(), new byte[100]);
        rig = new BigScreenRig(screen);
        MainControl main = rig.launch();
        assertTrue(rig.connect());
        // The record path "Rec" is what the class records page lists later.
        rig.standIn.command("ik MsgDataPath {\"record\":\"Rec\",\"snapshot\":\"Snap\"}");
        FileViewer viewer = open(main);

        viewer.findViewById(R.id.computer).performClick();
        assertTrue("the screen's files (the stand-in's own two folders too)", shows(viewer, 8));
        row(viewer, "empty").findViewById(R.id.favourite).performClick();
        assertTrue("an empty folder", toasted(viewer, R.string.controller__message_no_file));
        row(viewer, "big").findViewById(R.id.favourite).performClick();
        assertTrue("a folder over 100 MB", toasted(viewer, R.string.controller__message_add_all_limit));
        // The next expected message is the same as the empty folder's. Without the reset, the old
        // toast would satisfy the check.
        ShadowToast.reset();
        // Deleted after the listing, so the row is still shown but the screen can no longer list
        // the folder.
        Files.delete(new File(screen, "gone").toPath());
        row(viewer, "gone").findViewById(R.id.favourite).performClick();
        assertTrue("a folder the screen can't list", toasted(viewer, R.string.controller__message_no_file));

        row(viewer, "lessons").findViewById(R.id.favourite).performClick();
        assertTrue("the folder is downloaded with the task dialog", Host.until(() -> ShadowDialog.getLatestDialog() instanceof TaskDialog));
        // The favourite button turns active and the page shows the folder's two files.
        assertTrue("and becomes the favourites", Host.until(() -> viewer.findViewById(R.id.favourite).isActivated()) && shows(viewer, 2));

        // delete one favourite in multi-select
        shadowOf(viewer).clickMenuItem(R.id.action_multi_select);
        row(viewer, "notes.txt").performClick();
        shadowOf(viewer).clickMenuItem(R.id.action_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("one deleted", shows(viewer, 1));

        // multi-select download from the screen
        viewer.findViewById(R.id.computer).performClick();
        // One row fewer than the 8 before, since "gone" was deleted.
        assertTrue("without the folder that went", shows(viewer, 7));
        shadowOf(viewer).clickMenuItem(R.id.action_multi_select);
        row(viewer, "Rec").performClick();
        viewer.findViewById(R.id.fab).performClick();
        File downloaded = new File(com.rentevio.smartclass.controller.YKController.getInstance().getWorkingDirectory(), "Download/Rec/lesson1.mp4");
        // The file exists before its bytes are all written, so the check waits for the full 100
        // bytes.
        assertTrue("downloaded", Host.until(downloaded::exists) && Host.until(() -> downloaded.length() == 100));

        // the class records folder the data paths name
        viewer.findViewById(R.id.syncClassroom).performClick();
        assertTrue("the records", shows(viewer, 1) && row(viewer, "lesson1.mp4") != null);

        // opening a favourite returns it to the main screen
        viewer.findViewById(R.id.favourite).performClick();
        assertTrue(Host.until(() -> viewer.getSupportFragmentManager().findFragmentByTag("content") instanceof FavoritesFragment) && shows(viewer, 1));
        row(viewer, "plan.docx").performClick();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        Uri picked = shadowOf(viewer).getResultIntent().getParcelableExtra(FileViewer.EXTRA_RETURN_URI);
        // The returned URI is a local copy of plan.docx: 5000 zero bytes.
        assertArrayEquals(new byte[5000], Files.readAllBytes(new File(picked.getPath()).toPath()));

        // clear the favourites; the system picker's choice is returned too
        FileViewer again = open(main);
        // The favourites outlive the first viewer. plan.docx is still listed.
        assertTrue(shows(again, 1));
        shadowOf(again).clickMenuItem(R.id.action_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("cleared", shows(again, 0));
        again.findViewById(R.id.getContent).performClick();
        Intent chooser = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        Uri chosen = Uri.parse("content://com.example.documents/doc/7");
        shadowOf(again).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(chosen));
        // The picker's URI is handed back unchanged.
        assertEquals(chosen, shadowOf(again).getResultIntent().getParcelableExtra(FileViewer.EXTRA_RETURN_URI));
    }
}
