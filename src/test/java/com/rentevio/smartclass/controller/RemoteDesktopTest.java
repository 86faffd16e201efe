package com.rentevio.smartclass.controller;

import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.rentevio.host.BigScreenRig;
import com.rentevio.host.BigScreenTest;
import com.rentevio.host.Host;
import com.rentevio.smartclass.teaapp.MainControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import standin.StandIn;

/**
 * The remote desktop: once the display has its surface the app asks for the live picture until
 * the big screen opens it, hands the H.264 frames to the phone's decoder, and stops when paused.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteDesktopTest extends BigScreenTest {

    @Test
    public void liveFramesReachTheDecoderUntilThePageIsPaused() throws Exception {
        // Set up before launch, so the counter shows how many frames the app's decoder receives.
        final AtomicInteger decoded = Host.avcDecoder();
        rig = new BigScreenRig(folder.getRoot());
        MainControl activity = rig.launch();
        assertTrue(rig.connect());
        // the system gives the display's TextureView its surface
        TextureView textureView = activity.findViewById(R.id.textureView);
        // Called by hand, as the system would call it; the live picture is requested only after
        // this.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);

        assertTrue("asked for the live picture", rig.saw("ik <- MsgLive {"));
        assertTrue(StandIn.lines("ik <- MsgLive {").get(0).contains("\"action\":1"));
        assertTrue("the screen opened it", rig.saw("ik -> MsgLiveOpen"));
        // At least three frames are required, so one stray frame does not pass.
        assertTrue("frames reach the decoder", Host.until(() -> decoded.get() >= 3));

        // After the pause, some later MsgLive line must carry action 0.
        rig.controller.pause();
        assertTrue("pausing stops it", Host.until(() -> StandIn.lines("ik <- MsgLive {").stream().anyMatch(l -> l.contains("\"action\":0"))));
    }
}
