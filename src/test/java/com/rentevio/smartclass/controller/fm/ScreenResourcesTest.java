package com.rentevio.smartclass.controller.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.rentevio.host.BigScreenRig;
import com.rentevio.host.BigScreenTest;
import com.rentevio.host.Host;
import com.rentevio.smartclass.controller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.StandIn;

/**
 * What the big screen offers in the file viewer: its lesson resources (the cloud page), its
 * screenshots folder from the data paths it reports (the notes page, over FTP), and the e-book.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenResourcesTest extends BigScreenTest {

    /**
     * Returns -1 while there is no page, view or adapter yet, which keeps "not ready" apart from
     * an empty list.
     */
    private static int items(FileViewer viewer) {
        Fragment content = viewer.getSupportFragmentManager().findFragmentByTag("content");
        RecyclerView list = content == null || content.getView() == null ? null : findList(content.getView());
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /**
     * Depth-first search that returns the first RecyclerView in child order, or null.
     */
    static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void resourcesScreenshotsAndTheEbook() throws Exception {
        File screen = folder.newFolder("screen");
        new File(screen, "Data/Snap").mkdirs();
        rig = new BigScreenRig(screen);
        // The rig's constructor puts screenshot.jpg into the folder, so the copies can only be
        // made after it.
        for (String shot : new String[]{"shot1.jpg", "shot2.jpg"}) {
            java.nio.file.Files.copy(new File(screen, "screenshot.jpg").toPath(), new File(screen, "Data/Snap/" + shot).toPath());
        }
        rig.launch();
        assertTrue(rig.connect());
        String base = "http://" + rig.lanIp + ":" + rig.httpPort + "/";
        // The paths use backslashes. The Java `\\\\` is JSON `\\`, one backslash, so Data\Snap has
        // to reach the FTP folder Data/Snap.
        rig.standIn.command("ik MsgDataPath {\"record\":\"Data\\\\Rec\",\"snapshot\":\"Data\\\\Snap\"}");
        rig.standIn.command("ik MsgResourcePackage {\"files\":[\"" + base + "a.pdf\",\"" + base + "b.pptx\",\"" + base + "c.mp4\"]}");
        // Lets both messages be handled before the viewer is created.
        Host.idleFor(300);

        assertTrue("no e-book unless the app sets one", !Robolectric.buildActivity(FileViewer.class).setup().get().findViewById(R.id.ebook).isShown());
        // This field is static, so every viewer created after this line shows the e-book.
        FileViewer.EBookNameResId = R.string.controller__rich_media;
        FileViewer viewer = Robolectric.buildActivity(FileViewer.class).setup().get();
        View cloud = viewer.findViewById(R.id.cloudResources);
        assertTrue("the screen's resources have a page", cloud.isShown());
        cloud.performClick();
        assertTrue("its three files", Host.until(() -> items(viewer) == 3));

        viewer.findViewById(R.id.note).performClick();
        // shot1.jpg and shot2.jpg.
        assertTrue("the screenshots folder the data paths name", Host.until(() -> items(viewer) == 2));
        RecyclerView notes = findList(viewer.getSupportFragmentManager().findFragmentByTag("content").getView());
        assertTrue("a screenshot's thumbnail from the screen's web server", Host.until(() -> {
            android.graphics.drawable.Drawable icon = ((android.widget.ImageView) notes.getChildAt(0).findViewById(R.id.icon)).getDrawable();
            // A drawable not created from a resource (id -1) means the bitmap came from the
            // server, not a built-in icon.
            return icon instanceof android.graphics.drawable.BitmapDrawable && org.robolectric.Shadows.shadowOf(icon).getCreatedFromResId() == -1;
        }));

        View ebook = viewer.findViewById(R.id.ebook);
        assertEquals(viewer.getString(R.string.controller__rich_media), ((android.widget.TextView) ebook).getText().toString());
        ebook.performClick();
        assertTrue("the e-book opens on the screen", Host.until(() -> !StandIn.lines("ik <- MsgOpenEbook").isEmpty()));
    }
}
