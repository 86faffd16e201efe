package com.rentevio.smartclass.teaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentevio.host.BigScreenRig;
import com.rentevio.host.BigScreenTest;
import com.rentevio.host.Host;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.controller.basic.ClassEventHandler;
import com.rentevio.smartclass.controller.basic.Student;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.fss.FileInfo;
import com.rentevio.smartclass.fss.FileShareEventHander;
import com.rentevio.smartclass.media.MediaPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

/**
 * The classroom server's messages through the handlers the link registers: roster changes, the
 * shared files list (fss), the server's request for this phone's screen (miracast), and a
 * student's stream put in full screen (the media player), and the link coming back after a drop.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassroomHandlersTest extends BigScreenTest {

    @Test
    public void rosterChangesSharedFilesAndTheScreenRequest() throws Exception {
        File screen = folder.newFolder("screen");
        // The server shares screen/classroom, and homework.txt is its only file, so it is listed
        // first.
        new File(screen, "classroom").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(screen, "classroom/homework.txt"))) {
            out.write("page 12".getBytes());
        }
        rig = new BigScreenRig(screen, "--students", "s1:Alice,s2:Bob");
        rig.launch();
        assertTrue(rig.connect());
        assertTrue(Host.until(() -> Config.getRemoteControl() != null && Config.getRemoteControl().isOnline()));
        IRemoteControl rc = Config.getRemoteControl();
        ClassEventHandler classes = rc.findEventHandler(ClassEventHandler.class);
        assertTrue(Host.until(() -> classes.getStudents().size() == 2));

        // roster: a student goes offline, is renamed, and one leaves the class
        rig.standIn.command("class MsgUpdateStudentInfo {\"id\":\"s1\",\"name\":\"Alicia\",\"online\":false}");
        // Going offline drops the online count from 2 to 1 while the student stays on the roster.
        assertTrue(Host.until(() -> classes.getOnlineStudents().size() == 1));
        // The rename is applied to s1 at its place in the roster.
        Student first = classes.getStudents().get(0);
        assertEquals("Alicia", first.getName());
        rig.standIn.command("class MsgRemoveStudent {\"id\":\"s2\"}");
        // Removing s2 leaves one student.
        assertTrue(Host.until(() -> classes.getStudents().size() == 1));
        // the class and the teacher are renamed
        rig.standIn.command("class MsgUpdateServerInfo {\"className\":\"8A\",\"teacherName\":\"Mr Wu\"}");
        assertTrue(Host.until(() -> "8A".equals(classes.getClassName()) && "Mr Wu".equals(classes.getTeacherName())));

        // the classroom's shared files
        FileShareEventHander files = rc.findEventHandler(FileShareEventHander.class);
        final List<FileInfo> listed = new ArrayList<>();
        files.setOnFileShareListener(root -> {
            if (root != null && root.getChildren() != null) {
                listed.addAll(java.util.Arrays.asList(root.getChildren()));
            }
        });
        files.listFilesAsync();
        assertTrue("the shared files are listed", Host.until(() -> !listed.isEmpty()));
        assertEquals("homework.txt", listed.get(0).getName());

        // the server asks for this phone's screen
        rig.standIn.command("class request-miracast {\"videoSource\":0}");
        assertTrue("answered", Host.until(() -> !StandIn.lines("class <- response-miracast").isEmpty()));
        String answer = StandIn.lines("class <- response-miracast").get(0);
        // errorCode 0 in the reply.
        assertTrue(answer, answer.contains("\"errorCode\":0"));

        // a student's stream the server puts in full screen opens the media player
        rig.standIn.command("class media-start {\"session\":7,\"dev\":\"s1\",\"name\":\"Alicia\",\"tag\":\"fullscreen\","
                + "\"video\":{\"codec\":\"h264\",\"width\":128,\"height\":96,\"bitRate\":400000,\"frameRate\":25}}");
        assertTrue("the player opens", Host.until(() -> {
            android.content.Intent next = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(MediaPlayerActivity.class.getName());
        }));
        // Takes the intent rather than peeking, so it leaves the queue.
        android.content.Intent player = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The data source is built from session 7.
        assertEquals("live://classroom-server/7", player.getStringExtra("data_source"));

        // the classroom server drops the link: it goes offline and comes back by itself
        int registered = StandIn.lines("class <- MsgHDRegisterInfo").size();
        rig.standIn.command("class drop");
        assertTrue("offline", Host.until(() -> !rc.isOnline()));
        // Two waits in a row give the reconnect twice the time of one Host.until.
        assertTrue("and back, re-registered", Host.until(() -> rc.isOnline()) || Host.until(() -> rc.isOnline()));
        assertTrue(StandIn.lines("class <- MsgHDRegisterInfo").size() > registered);
    }
}
