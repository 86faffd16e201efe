package com.rentevio.smartclass.controller;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import com.rentevio.host.BigScreenRig;
import com.rentevio.host.BigScreenTest;
import com.rentevio.host.Host;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.teaapp.MainControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.StandIn;

/**
 * The global floating tools (YK5Tools) come with the connection and float over other apps; their
 * classroom buttons switch the tools on the classroom server, and collapse folds them away.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalToolsTest extends BigScreenTest {

    /**
     * Looks up id only in the window that holds the collapse button, which is the floating tools.
     * Returns null until that window has been added.
     */
    private static View overlay(int id) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = Shadow.extract(wm);
        for (View root : shadow.getViews()) {
            if (root.findViewById(R.id.collapse) != null) {
                return root.findViewById(id);
            }
        }
        return null;
    }

    /**
     * Searches every window, not only the tools', and returns the first match, or null if no
     * window holds id.
     */
    private static View windowWith(int id) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = Shadow.extract(wm);
        for (View root : shadow.getViews()) {
            if (root.findViewById(id) != null) {
                return root.findViewById(id);
            }
        }
        return null;
    }

    @Test
    public void theGlobalToolsComeWithTheConnectionAndWork() throws Exception {
        // The overlay permission is granted before anything launches, because the tools float over
        // other apps.
        ShadowSettings.setCanDrawOverlays(true);
        rig = new BigScreenRig(folder.getRoot(), "--students", "s1:Alice");
        MainControl activity = rig.launch();
        assertTrue(rig.connect());
        // The tools come with the connection, so the test waits for the remote control to be
        // online before looking for them.
        assertTrue(Host.until(() -> Config.getRemoteControl() != null && Config.getRemoteControl().isOnline()));
        assertTrue("the tools float on screen", Host.until(() -> overlay(R.id.tools) != null));

        View broadcast = overlay(R.id.broadcast);
        assertTrue(broadcast.isShown());
        broadcast.performClick();
        // The press must reach the classroom server as taskId 5 switched on; the second press
        // below sends action 0.
        assertTrue("broadcast switched on the server", Host.until(() -> !StandIn.lines("class <- MsgSwitchButton {\"taskId\":5,\"action\":1").isEmpty()));
        View drawerBroadcast = activity.findViewById(R.id.customLayer).findViewById(R.id.broadcast);
        // Both the floating button and the drawer's copy light from the server's state, so they
        // are polled rather than read at once.
        assertTrue("lit from the server's state, here and in the drawer", Host.until(() -> broadcast.isActivated() && drawerBroadcast.isActivated()));
        broadcast.performClick();
        assertTrue("a second press switches it off, from the server's state", Host.until(() -> !StandIn.lines("class <- MsgSwitchButton {\"taskId\":5,\"action\":0").isEmpty()));
        assertTrue(Host.until(() -> !broadcast.isActivated() && !drawerBroadcast.isActivated()));
        overlay(R.id.lock).performClick();
        assertTrue(Host.until(() -> !StandIn.lines("class <- MsgSwitchButton {\"taskId\":9,\"action\":1").isEmpty()));

        overlay(R.id.collapse).performClick();
        // Gives the collapse 300 ms to take effect before the window's x is read.
        Host.idleFor(300);
        // A negative x puts the tools window partly off the left edge.
        assertTrue("collapse moves the tools away", overlay(R.id.tools).getRootView().getX() < 0);
        View dot = windowWith(R.id.expand);
        assertNotNull("and leaves the dot", dot);
        dot.performClick();
        Host.idleFor(300);
        assertTrue("the dot brings them back", overlay(R.id.tools).getRootView().getX() >= 0);
        assertNotNull(activity);
    }
}
