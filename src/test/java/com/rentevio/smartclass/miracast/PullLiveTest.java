package com.rentevio.smartclass.miracast;

import static org.junit.Assert.assertTrue;

import com.rentevio.host.BigScreenRig;
import com.rentevio.host.BigScreenTest;
import com.rentevio.host.Host;
import com.rentevio.host.SurfaceEncoderShadow;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.core.ProjectionConsentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIn;

/**
 * The classroom server pulls this phone's screen: once the consent is given the screen streams
 * to the server as media-start and media-data-v, and the server's stop ends it.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = SurfaceEncoderShadow.class)
public class PullLiveTest extends BigScreenTest {

    @Test
    public void theServerPullsTheScreenAndStopsIt() throws Exception {
        // Installed before the launch, so the screen encoder the pull starts goes through the
        // shadow.
        SurfaceEncoderShadow.install();
        rig = new BigScreenRig(folder.getRoot(), "--students", "s1:Alice");
        rig.launch();
        assertTrue(rig.connect());
        assertTrue(Host.until(() -> Config.getRemoteControl() != null && Config.getRemoteControl().isOnline()));

        rig.standIn.command("class request-start-pull-live {\"videoSource\":0,\"tag\":\"pull\"}");
        // The consent is answered for the object in the remote control's "service" field, read by
        // reflection, so the field name must match.
        Host.answerScreenCapture(ProjectionConsentActivity.class, ReflectionHelpers.getField(Config.getRemoteControl(), "service"));
        assertTrue("the screen streams to the server", saw("class <- media-start"));
        // The tag from the pull request is carried into media-start.
        assertTrue(StandIn.lines("class <- media-start").get(0).contains("\"tag\":\"pull\""));
        assertTrue(saw("class <- media-data-v"));
        MiracastEventHandler miracast = Config.getRemoteControl().findEventHandler(MiracastEventHandler.class);
        assertTrue(miracast.isScreenLiveActivated());

        rig.standIn.command("class request-stop-pull-live {}");
        assertTrue("the server's stop ends it", saw("class <- media-stop"));
        // The flag clears only after the stop is handled, so it is waited for.
        assertTrue(Host.until(() -> !miracast.isScreenLiveActivated()));
    }
}
