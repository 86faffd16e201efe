package com.rentevio.smartclass.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.rentevio.host.BigScreenRig;
import com.rentevio.host.BigScreenTest;
import com.rentevio.host.Host;
import com.rentevio.smartclass.teaapp.MainControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

/**
 * PPT on the big screen: the opened show brings the PPT button, its thumbnails list the slides,
 * tapping one turns to it, the control panel shows it in full screen, and the show's page changes
 * and end reach the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class PptTest extends BigScreenTest {

    @Test
    public void thumbnailsTurnPagesAndTheShowsEndHidesTheButton() throws Exception {
        rig = new BigScreenRig(folder.getRoot());
        MainControl activity = rig.launch();
        assertTrue(rig.connect());
        View ppt = activity.findViewById(R.id.pptControl);
        // The PPT button stays hidden until a show is opened.
        assertTrue(!ppt.isShown());

        String base = "http://" + rig.lanIp + ":" + rig.httpPort + "/";
        // Three slides, each with a thumbnail url on the screen's HTTP port. The count must match
        // the list's three items.
        rig.standIn.command("ik MsgPPT {\"action\":2,\"slideCount\":3,\"urls\":[\"" + base + "screenshot.jpg\",\""
                + base + "screenshot.jpg\",\"" + base + "screenshot.jpg\"]}");
        assertTrue("an opened show brings the PPT button", Host.until(ppt::isShown));

        ppt.performClick();
        Host.idleFor(200);
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("PPTControllerFragment");
        // the fragment's view is its list (the layout's root)
        RecyclerView list = (RecyclerView) fragment.getView();
        assertTrue("the slides are listed", Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3));
        // Without a measure and layout the RecyclerView creates no holders, so position 1 would
        // have no view to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 200);
        RecyclerView.ViewHolder second = list.findViewHolderForAdapterPosition(1);
        second.itemView.performClick();
        // Tapping the second slide, at adapter position 1, must send slideIndex 1, and the screen
        // then answers with action 4.
        assertTrue("tapping a slide turns to it", Host.until(() -> !StandIn.lines("ik <- MsgPPT {\"action\":1").isEmpty()));
        assertTrue(StandIn.lines("ik <- MsgPPT {\"action\":1").get(0).contains("\"slideIndex\":1"));
        assertTrue(Host.until(() -> !StandIn.lines("ik -> MsgPPT {\"action\":4").isEmpty()));

        // Back closes the thumbnails before the control panel is opened.
        activity.onBackPressed();
        // the control panel's show button puts the show in full screen
        activity.findViewById(R.id.controlPanel).performClick();
        Host.idleFor(100);
        activity.getSupportFragmentManager().findFragmentByTag("ControlPanelFragment").getView().findViewById(R.id.fullscreen).performClick();
        assertTrue("full screen", Host.until(() -> !StandIn.lines("ik <- MsgPPT {\"action\":0").isEmpty()));

        rig.standIn.command("ik MsgPPT {\"action\":3}");
        assertTrue("the show's end hides the button", Host.until(() -> !ppt.isShown()));
        // The list keeps its three items after the show ends; only the button hides.
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
