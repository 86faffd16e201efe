package com.rentevio.smartclass.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import android.app.AlertDialog;

import com.rentevio.host.BigScreenRig;
import com.rentevio.host.BigScreenTest;
import com.rentevio.host.Host;
import com.rentevio.smartclass.teaapp.MainControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

/**
 * The big screen's own apps: the list it sends brings the apps button, which offers a choice of
 * them, and the chosen one is shown on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomAppsTest extends BigScreenTest {

    @Test
    public void theChosenAppIsShownOnTheScreen() throws Exception {
        rig = new BigScreenRig(folder.getRoot());
        MainControl activity = rig.launch();
        assertTrue(rig.connect());
        View apps = activity.findViewById(R.id.appControl);

        // The apps button appears only once the server sends a list.
        rig.standIn.command("ik MsgCustomApps {\"apps\":[{\"name\":\"Whiteboard\",\"path\":\"C:/apps/board.exe\"},"
                + "{\"name\":\"Clock\",\"path\":\"C:/apps/clock.exe\"}]}");
        assertTrue("the apps button comes", Host.until(apps::isShown));
        apps.performClick();
        Host.idleFor(100);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = chooser.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Clock", list.getAdapter().getItem(1));
        // The second entry is picked by position, so the list order must follow the order sent.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue("the chosen app is shown", Host.until(() -> !StandIn.lines("ik <- MsgShowCustomApp").isEmpty()));
        String shown = StandIn.lines("ik <- MsgShowCustomApp").get(0);
        // The message sent names the chosen app and carries its path.
        assertTrue(shown, shown.contains("\"name\":\"Clock\"") && shown.contains("clock.exe"));
    }
}
