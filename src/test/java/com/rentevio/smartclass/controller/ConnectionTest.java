package com.rentevio.smartclass.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.rentevio.host.BigScreenRig;
import com.rentevio.host.BigScreenTest;
import com.rentevio.host.Host;
import com.rentevio.ik.compat.YK;
import com.rentevio.smartclass.teaapp.MainControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/**
 * The connection's life: the handshake and the connected screen, disconnecting from settings and
 * from the exit confirmation, and the server tearing the link down.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends BigScreenTest {

    /**
     * Runs queued main-thread work so dialogs and fragments opened by a click exist before they
     * are looked up.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectingShowsTheRemoteScreenAndEachWayOfLeavingEndsIt() throws Exception {
        rig = new BigScreenRig(folder.getRoot());
        MainControl activity = rig.launch();
        assertTrue(rig.connect());
        assertTrue("the app introduced itself", rig.saw("ik <- MsgClientInfo"));
        assertTrue(StandIn.lines("ik <- MsgClientInfo").get(0).contains("\"platform\":\"android\""));
        assertTrue(Host.until(() -> activity.findViewById(R.id.display).isShown()));
        assertTrue(activity.findViewById(R.id.menuLayout).isShown());
        assertTrue(activity.findViewById(R.id.bottomController).isShown());
        assertFalse("the home page is gone", activity.findViewById(R.id.connect).isShown());

        activity.findViewById(R.id.settings).performClick();
        idle();
        Dialog settings = ShadowDialog.getLatestDialog();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("SettingsFragment");
        // The stretch setting is read from the keep_display_ratio box: unticked means stretched.
        assertFalse("the picture is stretched, the box unticked", ((android.preference.CheckBoxPreference) fragment.findPreference("keep_display_ratio")).isChecked());
        Preference disconnect = fragment.findPreference("disconnect");
        assertTrue(disconnect.isEnabled());
        // A Preference has no click to perform, so its listener is called directly.
        disconnect.getOnPreferenceClickListener().onPreferenceClick(disconnect);
        assertTrue("disconnected", Host.until(() -> !YK.getConnection().isConnected()));
        // Disconnecting also closes the settings dialog.
        assertFalse(settings.isShowing());
        assertTrue("the home page is back", Host.until(() -> activity.findViewById(R.id.connect).isShown()));

        // leaving the page asks first
        assertTrue(rig.connect());
        activity.onBackPressed();
        idle();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // Negative is cancel, and the link must survive it.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue("cancel keeps the link", YK.getConnection().isConnected());
        activity.onBackPressed();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("confirming disconnects", Host.until(() -> !YK.getConnection().isConnected()));

        // The page is launched again for the third way of leaving.
        MainControl again = rig.launch();
        assertTrue(rig.connect());
        rig.standIn.command("ik MsgTeardownConnection {\"error\":\"closed by the teacher\"}");
        assertTrue("the server's teardown ends the link", Host.until(() -> !YK.getConnection().isConnected()));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.yk__connection_refused_0), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.until(() -> again.findViewById(R.id.connect).isShown()));
    }
}
