package com.rentevio.smartclass.controller.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.net.Uri;
import android.view.DragEvent;
import android.view.View;

import com.rentevio.host.BigScreenRig;
import com.rentevio.host.BigScreenTest;
import com.rentevio.host.Host;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.controller.R;
import com.rentevio.smartclass.controller.basic.ClassEventHandler;
import com.rentevio.smartclass.controller.basic.FileTaskFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.StandIn;

/**
 * Sharing a file with the students: dropped on the viewer's send area it is uploaded to the big
 * screen, offered to the online students over the classroom link, and the task list shows the
 * server's progress, cancels the running task and opens the finished one.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareFilesTest extends BigScreenTest {

    @Test
    public void aDroppedFileReachesTheOnlineStudents() throws Exception {
        File screen = folder.newFolder("screen");
        // Two online students. The server reports 40% progress for shares.
        rig = new BigScreenRig(screen, "--students", "s1:Alice,s2:Bob", "--share-progress", "40");
        rig.launch();
        assertTrue(rig.connect());
        // The offer's receivers are the online students, so both must be listed before the drop.
        assertTrue(Host.until(() -> Config.getRemoteControl() != null && Config.getRemoteControl().isOnline()
                && Config.getRemoteControl().findEventHandler(ClassEventHandler.class).getOnlineStudents().size() == 2));
        FileViewer viewer = Robolectric.buildActivity(FileViewer.class).setup().get();
        File worksheet = new File(folder.newFolder("phone"), "worksheet.pdf");
        Files.write(worksheet.toPath(), new byte[20000]);

        View sender = viewer.findViewById(R.id.sender);
        ClipData clip = ClipData.newRawUri("file", Uri.fromFile(worksheet));
        // A drop at 10,10 carrying the file's URI, passed straight to the viewer's drag handler.
        DragEvent drop = DragEvent.obtain(DragEvent.ACTION_DROP, 10, 10, 0, 0, 0, null, clip.getDescription(), clip, null, null, true);
        viewer.onDrag(sender, drop);

        // The full 20,000 bytes must arrive in the screen's Upload folder.
        assertTrue("uploaded to the screen", Host.until(() -> new File(screen, "Upload/worksheet.pdf").length() == 20000));
        assertTrue("offered to the students", Host.until(() -> !StandIn.lines("class <- MsgFiles").isEmpty()));
        String offer = StandIn.lines("class <- MsgFiles").get(0);
        // Receivers are the online students' ids in list order.
        assertTrue(offer, offer.contains("\"receivers\":[\"s1\",\"s2\"]") && offer.contains("/Upload/worksheet.pdf"));
        assertTrue("with the HTTP address", offer.contains("http://" + rig.lanIp + ":" + rig.httpPort));
        assertTrue("the task list opens", Host.until(() -> viewer.getSupportFragmentManager().findFragmentByTag(FileTaskFragment.class.getName()) != null));
        // As many MsgFiles lines came from the server as there are students.
        assertEquals(2, StandIn.lines("class -> MsgFiles").size());
        // the task runs (40%) and is cancelled from its row; once done it opens from there
        androidx.recyclerview.widget.RecyclerView tasks = viewer.getSupportFragmentManager()
                .findFragmentByTag(FileTaskFragment.class.getName()).getView().findViewById(R.id.recyclerView);
        // The status of the only task row, or null while the list doesn't hold exactly one row.
        java.util.function.Supplier<android.widget.TextView> status = () -> tasks.getChildCount() == 1 ? tasks.getChildAt(0).findViewById(R.id.status) : null;
        // While the task runs, its status offers the cancel action.
        assertTrue(Host.until(() -> status.get() != null && viewer.getString(R.string.controller__file_action_cancel).contentEquals(status.get().getText())));
        status.get().performClick();
        assertTrue("cancel", saw("class <- MsgFiles {\"action\":0"));
        assertTrue(Host.until(() -> viewer.getString(R.string.controller__task_state_canceled).contentEquals(status.get().getText())));
        // Pulls the single URL out of the offer's urls array. If the pattern doesn't match, the
        // whole line comes back unchanged.
        String url = offer.replaceAll(".*\"urls\":\\[\"([^\"]+)\"\\].*", "$1");
        for (String student : new String[]{"s1", "s2"}) {
            // Each student reports 100% (action 2) for that URL. After both, the row offers to
            // open the file.
            rig.standIn.command("class MsgFiles {\"action\":2,\"studentId\":\"" + student + "\",\"urls\":[\"" + url + "\"],\"progress\":[100]}");
        }
        assertTrue(Host.until(() -> viewer.getString(R.string.controller__file_action_open).contentEquals(status.get().getText())));
        status.get().performClick();
        assertTrue("open", saw("class <- MsgFiles {\"action\":4"));

        // a file on the screen, dragged from the Computer page by its row's address, goes by its HTTP address
        StandIn.clearLog();
        viewer.findViewById(R.id.computer).performClick();
        // The content list's adapter, or null until a FileViewAdapter is in place.
        java.util.function.Supplier<FileViewAdapter> rows = () -> {
            Object adapter = ScreenResourcesTest.findList(viewer.getSupportFragmentManager().findFragmentByTag("content").getView()).getAdapter();
            return adapter instanceof FileViewAdapter ? (FileViewAdapter) adapter : null;
        };
        assertTrue(Host.until(() -> rows.get() != null && rows.get().getItemCount() > 0));
        int row = 0;
        // screenshot.jpg must be listed, or getItem runs past the end.
        while (!rows.get().getItem(row).getName().equals("screenshot.jpg")) {
            row++;
        }
        // The row's URI is its FTP address. The offer must carry the same path on the HTTP server,
        // with no upload.
        ClipData screenFile = ClipData.newRawUri("file", rows.get().getItem(row).getUri());
        viewer.onDrag(sender, DragEvent.obtain(DragEvent.ACTION_DROP, 10, 10, 0, 0, 0, null, screenFile.getDescription(), screenFile, null, null, true));
        assertTrue(saw("class <- MsgFiles"));
        String sent = StandIn.lines("class <- MsgFiles").get(0);
        assertTrue(sent, sent.contains("\"urls\":[\"http://" + rig.lanIp + ":" + rig.httpPort + "/screenshot.jpg\"]"));
    }
}
