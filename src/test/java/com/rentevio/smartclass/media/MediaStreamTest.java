package com.rentevio.smartclass.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.rentevio.host.BigScreenRig;
import com.rentevio.host.BigScreenTest;
import com.rentevio.host.Host;
import com.rentevio.smartclass.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandIn;

/**
 * A stream the classroom server starts: the media player opens and decodes its frames, the
 * server's device thumbnail is fetched, a second full-screen stream plays beside it, a stream past
 * the limit is refused, and the stop closes the player.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaStreamTest extends BigScreenTest {

    @Test
    public void theServersStreamPlaysUntilItStops() throws Exception {
        final AtomicInteger decoded = Host.avcDecoder();
        rig = new BigScreenRig(folder.getRoot(), "--students", "s1:Alice");
        rig.launch();
        assertTrue(rig.connect());
        assertTrue(Host.until(() -> Config.getRemoteControl() != null && Config.getRemoteControl().isOnline()));
        MediaEventHandler media = Config.getRemoteControl().findEventHandler(MediaEventHandler.class);
        List<MediaDevice> devices = new ArrayList<>();
        media.setOnMediaDeviceListener(new OnMediaDeviceListener() {
            @Override
            public void onListMediaDevices(List<MediaDevice> mdList) {
            }

            @Override
            public void onAddMediaDevice(MediaDevice md) {
                devices.add(md);
            }

            @Override
            public void onRemoveMediaDevice(MediaDevice md) {
            }

            @Override
            public void onUpdateMediaDevice(MediaDevice md) {
                devices.add(md);
            }
        });

        String video = "\"video\":{\"codec\":\"h264\",\"width\":128,\"height\":96,\"bitRate\":400000,\"frameRate\":25}";
        rig.standIn.command("class media-start {\"session\":7,\"tag\":\"fullscreen\"," + video + "}");
        Intent[] opened = new Intent[1];
        assertTrue("the player opens", Host.until(() -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null
                && MediaPlayerActivity.class.getName().equals(opened[0].getComponent().getClassName())));
        MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, opened[0]).setup().get();
        TextureView view = player.findViewById(com.rentevio.smartclass.core.R.id.textureView);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 480);
        rig.standIn.command("class frames 7 10");
        assertTrue("its frames are decoded", Host.until(() -> decoded.get() >= 3));

        assertTrue("the device's thumbnail is asked for", saw("class <- request-thumbnail"));
        assertTrue(Host.until(() -> !devices.isEmpty() && devices.get(devices.size() - 1).getThumb() != null));
        String thumb = devices.get(devices.size() - 1).getThumb();
        assertTrue(thumb, new File(android.net.Uri.parse(thumb).getPath()).length() > 0);

        // a second full-screen stream while the server's plays goes to the ordinary players
        rig.standIn.command("class media-start {\"session\":9,\"tag\":\"fullscreen\"," + video + "}");
        assertTrue("it plays beside the first", Host.until(() -> media.getClientStreamCount() == 1));

        MediaEventHandler.setMaxSupportStreamCount(1);
        rig.standIn.command("class media-start {\"session\":8," + video + "}");
        assertTrue("a stream past the limit is refused", saw("class <- media-player-closed"));
        assertTrue(StandIn.lines("class <- media-player-closed").get(0).contains("\"session\":8"));

        rig.standIn.command("class media-stop {\"session\":9}");
        rig.standIn.command("class media-stop {\"session\":7}");
        assertTrue("the stop closes the player", Host.until(player::isFinishing));
        assertEquals(0, media.getClientStreamCount());
    }
}
