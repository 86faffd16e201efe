package com.rentevio.smartclass.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.rentevio.host.Host;
import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.controller.basic.ClassEventHandler;
import com.rentevio.smartclass.controller.basic.Student;
import com.rentevio.smartclass.fss.FileShareEventHander;
import com.rentevio.smartclass.media.MediaEventHandler;
import com.rentevio.smartclass.miracast.MiracastEventHandler;
import com.rentevio.smartclass.msg.MsgHDRegisterInfo;
import com.rentevio.smartclass.msg.MsgHDSessionInfo;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandIn;

/**
 * The classroom link as YKController builds it: Config binds the service, ClassEventHandler and
 * the register listener go in, connectFromUser reaches the classroom stand-in on 127.0.0.1, the
 * handshake and session bring the link online and the roster lands in ClassEventHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassroomLinkTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandIn standIn;

    private static void until(String what, BooleanSupplier condition) throws InterruptedException {
        assertTrue(what, Host.until(condition));
    }

    @After
    public void tearDown() {
        // Config is unbound even when the test fails midway, so the next test does not inherit a
        // bound service.
        Config.uninit(RuntimeEnvironment.getApplication(), true);
        // standIn stays null if the test stopped before it was assigned.
        if (standIn != null) {
            standIn.stop();
        }
    }

    @Test
    public void theRosterReachesClassEventHandlerOverTheLink() throws Exception {
        // Only the class port is kept, because connectFromUser dials it. The other ports only have
        // to be free.
        int classPort = Host.freePort();
        standIn = StandIn.parse("--ik-port", String.valueOf(Host.freePort()), "--udp-port", String.valueOf(Host.freePort()),
                "--class-port", String.valueOf(classPort), "--http-port", String.valueOf(Host.freePort()),
                "--ftp-port", String.valueOf(Host.freePort()), "--dir", folder.getRoot().getPath(),
                "--students", "s1:Alice,s2:Bob", "--teacher-name", "Ms Lee");
        standIn.start();

        Application app = RuntimeEnvironment.getApplication();
        // An anonymous class can capture only effectively final locals, so the service is handed
        // out through a one-slot array.
        final IRemoteControl[] bound = new IRemoteControl[1];
        // Records every online (true) and offline (false) notice in the order they arrive.
        final List<Boolean> states = new ArrayList<>();
        Config.init(app, folder.newFolder("work"), Config.ClientType.Custom, new Config.ServiceConnection() {
            @Override
            public void onServiceConnected(IRemoteControl remoteControl) {
                // Registered before connectFromUser, so the handler is in place when the first
                // roster message comes.
                remoteControl.registerEventHandler(new ClassEventHandler());
                remoteControl.setOnClientRegisterListener(new OnClientRegisterListener() {
                    @Override
                    public Msg onEncodeClientInfo() {
                        MsgHDRegisterInfo info = new MsgHDRegisterInfo();
                        info.userType = MsgHDRegisterInfo.USER_TYPE_TEACHER;
                        info.uniqueId = remoteControl.getClientDeviceId();
                        return info;
                    }

                    @Override
                    public ServerInfo onDecodeServerInfo(Msg msg) {
                        // Only a MsgHDSessionInfo gives server info. teacherName becomes the name
                        // that getServerName returns, which is "Ms Lee" from --teacher-name.
                        if (msg instanceof MsgHDSessionInfo) {
                            MsgHDSessionInfo info = (MsgHDSessionInfo) msg;
                            return new ServerInfo(String.valueOf(info.sessionId), info.teacherName);
                        }
                        return null;
                    }

                    @Override
                    public void onClientInfoSentCompleted() {
                    }
                });
                remoteControl.addOnClientStateListener(new OnClientStateListener() {
                    @Override
                    public void online(IRemoteControl rc) {
                        states.add(true);
                    }

                    @Override
                    public void offline(IRemoteControl rc) {
                        states.add(false);
                    }
                });
                // Connects last, after the register and state listeners are attached, so the
                // handshake and the online notice find them.
                remoteControl.connectFromUser("127.0.0.1", classPort);
                // Set after the connect call, so the wait below also means the connect was issued.
                bound[0] = remoteControl;
            }

            @Override
            public void onServiceDisconnected(int cause) {
            }
        });
        Host.prepare(app);
        until("the service is bound", () -> bound[0] != null);
        IRemoteControl rc = bound[0];
        // The test never registers these three handlers, so they must come from the link itself.
        assertNotNull("the handlers nothing else registers", rc.findEventHandler(FileShareEventHander.class));
        assertNotNull(rc.findEventHandler(MediaEventHandler.class));
        assertNotNull(rc.findEventHandler(MiracastEventHandler.class));

        until("the link is online", rc::isOnline);
        assertEquals("Ms Lee", rc.getServerName());
        ClassEventHandler classes = rc.findEventHandler(ClassEventHandler.class);
        // Online can come before the roster, so the roster is waited for on its own. The roster
        // keeps the --students order: Alice first, s2 second.
        until("the roster has arrived", () -> classes.getStudents().size() == 2);
        List<Student> students = classes.getStudents();
        assertEquals("Alice", students.get(0).getName());
        assertEquals("s2", students.get(1).getId());
        // Exactly one online notice and no offline notice before uninit.
        assertEquals("online told once", 1, states.size());

        Config.uninit(app, false);
        // The offline notice is seen only after the queued main-looper work has run.
        shadowOf(Looper.getMainLooper()).idle();
        // Checks the last notice rather than the size, since only the final state matters.
        assertEquals("uninit takes the link offline", Boolean.FALSE, states.get(states.size() - 1));
    }
}
