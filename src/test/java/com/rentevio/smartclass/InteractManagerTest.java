package com.rentevio.smartclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentevio.host.Host;
import com.rentevio.host.SurfaceEncoderShadow;
import com.rentevio.smartclass.core.ProjectionConsentActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

/**
 * InteractManager's public calls drive the same classroom link: the service starts, connect
 * registers with the built-in v2 registration and goes online, the screen is cast to the server
 * once the consent is given and stopped, disconnect ends it.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = SurfaceEncoderShadow.class)
public class InteractManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Held in a field so tearDown can stop the server even when the test fails midway.
     */
    private StandIn standIn;

    @After
    public void tearDown() {
        // The manager is a singleton, so its service is stopped to keep no link alive into the
        // next test.
        InteractManager.getInstance().stopService(RuntimeEnvironment.getApplication());
        if (standIn != null) {
            standIn.stop();
        }
    }

    @Test
    public void startConnectAndDisconnect() throws Exception {
        int classPort = Host.freePort();
        standIn = StandIn.parse("--ik-port", "" + Host.freePort(), "--udp-port", "" + Host.freePort(), "--class-port", "" + classPort,
                "--http-port", "" + Host.freePort(), "--ftp-port", "" + Host.freePort(), "--dir", folder.getRoot().getPath());
        standIn.start();
        Host.prepare(RuntimeEnvironment.getApplication());
        SurfaceEncoderShadow.install();
        InteractManager manager = InteractManager.getInstance();
        final List<String> events = new ArrayList<>();
        manager.addClientStateListener(new InteractManager.ClientStateListener() {
            @Override
            public void onClientConnected(String serverIP, String serverDeviceId) {
                events.add("connected " + serverIP + " " + serverDeviceId);
            }

            @Override
            public void onClientDisconnected(String serverIP) {
                events.add("disconnected " + serverIP);
            }
        });
        manager.startService(RuntimeEnvironment.getApplication(), folder.newFolder("work"), "teacher", new InteractManager.ServiceStateListener() {
            @Override
            public void onServiceStarted(InteractManager m) {
                events.add("started");
                // Connecting waits for the started callback, so the service is up before the link
                // is opened.
                m.connect("127.0.0.1", classPort);
            }

            @Override
            public void onServiceStoped(InteractManager m) {
                events.add("stopped");
            }
        });
        assertTrue("online", Host.until(manager::isConnected));
        assertTrue("registered with the built-in v2 registration", !StandIn.lines("class <- register").isEmpty());
        assertTrue(StandIn.lines("class <- register").get(0).contains("\"classType\":\"teacher\""));
        // started must come before any connection event.
        assertEquals("started", events.get(0));
        // The device id is read inside the wait, once the server has supplied it.
        assertTrue(events.toString(), Host.until(() -> events.contains("connected 127.0.0.1 " + manager.getServerDeviceId())));

        manager.startMiracastToServer();
        // The cast needs consent. The consent activity is answered with a capture grant for the
        // remote-control service, read from its private field.
        Host.answerScreenCapture(ProjectionConsentActivity.class, ReflectionHelpers.getField(Config.getRemoteControl(), "service"));
        assertTrue("the screen is cast to the server", Host.until(() -> !StandIn.lines("class <- media-data-v").isEmpty()));
        assertTrue(manager.isMiracastActivated());
        manager.stopMiracast();
        assertTrue(Host.until(() -> !StandIn.lines("class <- media-stop").isEmpty()));

        manager.disconnect();
        assertTrue(Host.until(() -> !manager.isConnected()));
        assertTrue(Host.until(() -> events.contains("disconnected 127.0.0.1")));
        // Disconnecting also ends the cast.
        assertFalse(manager.isMiracastActivated());
    }
}
