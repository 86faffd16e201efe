package com.rentevio.smartclass.teaapp;

import static com.rentevio.smartclass.teaapp.ScreenCastTest.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentevio.host.BigScreenRig;
import com.rentevio.host.BigScreenTest;
import com.rentevio.host.Host;
import com.rentevio.host.SurfaceEncoderShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

/**
 * Without student support the classroom drawer stays locked, and the floating tools start and stop
 * the cast themselves, with the connection's own screen-capture consent.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = SurfaceEncoderShadow.class)
public class FloatingCastTest extends BigScreenTest {

    @Test
    public void withoutStudentsTheFloatingToolsStartTheCastThroughTheConnectionsConsent() throws Exception {
        SurfaceEncoderShadow.install();
        ShadowSettings.setCanDrawOverlays(true);
        // With "--max-clients" at 0 the rig gives the no-student case the class describes: the
        // drawer locks and the cast is driven from the floating tools.
        rig = new BigScreenRig(folder.getRoot(), "--max-clients", "0");
        MainControl activity = rig.launch();
        assertTrue(rig.connect());
        Host.idleFor(300);
        androidx.drawerlayout.widget.DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        assertEquals("the classroom drawer stays locked", androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                drawer.getDrawerLockMode(activity.findViewById(R.id.customLayer)));
        // window() returns null until the floating tools are added to the window manager, so the
        // null check must come before isShown.
        assertTrue("the cast button floats", Host.until(() -> window(R.id.tools, R.id.miracast) != null && window(R.id.tools, R.id.miracast).isShown()));
        window(R.id.tools, R.id.miracast).performClick();
        // Unlike ScreenCastTest, the consent answered here is the connection's own one, and it is
        // answered with null instead of the connection's service.
        Host.answerScreenCapture(com.rentevio.ik.compat.MediaProjectionActivity.class, null);
        assertTrue("the cast opens", saw("ik <- MsgLiveOpen"));
        assertTrue(saw("ik <- MsgLiveData"));
        // The button turns activated only once the cast is running, so the second click below
        // stops the cast.
        assertTrue(Host.until(() -> window(R.id.tools, R.id.miracast).isActivated()));
        window(R.id.tools, R.id.miracast).performClick();
        assertTrue("stop", saw("ik <- MsgLiveClose"));
    }
}
