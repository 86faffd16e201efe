package com.rentevio.smartclass.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rentevio.host.BigScreenRig;
import com.rentevio.host.BigScreenTest;
import com.rentevio.host.Host;
import com.rentevio.ik.compat.YK;
import com.rentevio.smartclass.InputDialog;
import com.rentevio.smartclass.controller.utils.ServerSearchDialog;
import com.rentevio.smartclass.teaapp.MainControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Finding the big screen and connecting to it, behind the licence gate: the server search lists
 * the stand-in found over UDP, and picking it connects.
 */
@RunWith(RobolectricTestRunner.class)
public class FindAndConnectTest extends BigScreenTest {

    @Test
    public void searchQrCodesAndTheConnectionCodeEachConnect() throws Exception {
        // The name given here is what the first list row must show.
        rig = new BigScreenRig(folder.getRoot(), "--name", "Room 101");
        MainControl activity = rig.launch();
        // the search as the licence-gated connect button would open it
        DefaultFragment.showServerFinder(activity, 0);
        Dialog search = ShadowDialog.getLatestDialog();
        ListView list = search.findViewById(R.id.listView);
        assertTrue("the stand-in is found", Host.until(() -> list.getAdapter().getCount() > 0));
        // getView(0, null, list) builds the first row afresh; its tag holds the TextView with the
        // server's name.
        View item = list.getAdapter().getView(0, null, list);
        TextView text = (TextView) item.getTag();
        assertTrue(text.getText().toString(), text.getText().toString().contains("Room 101"));

        list.performItemClick(item, 0, 0);
        assertTrue("connected", Host.until(() -> YK.getConnection().isConnected()));
        assertEquals(rig.lanIp, YK.getConnection().getServerIp());
        assertTrue("the remote display is shown", Host.until(() -> activity.findViewById(R.id.display).isShown()));
        disconnect();

        // the three QR code forms
        String ip = rig.lanIp;
        for (String qr : new String[]{
                "{\"action\":\"connect\",\"host\":[\"" + ip + "\"],\"port\":" + rig.ikPort + "}",
                "{\"host\":[\"" + ip + "\"],\"ctrlPort\":" + rig.ikPort + "}",
                "{\"action\":\"connect\",\"data\":\"tcp://" + ip + ":" + rig.ikPort + "\"}"}) {
            ServerSearchDialog.connectFromQRCode(activity, qr);
            assertTrue(qr, Host.until(() -> YK.getConnection().isConnected()));
            disconnect();
        }
        // Text that matches none of these forms must only raise the QR error toast.
        ServerSearchDialog.connectFromQRCode(activity, "not a big screen");
        assertEquals(activity.getString(R.string.controller__toast_qrcode_error), ShadowToast.getTextOfLatestToast());

        // the hidden connection code: the address's bytes in reverse, in hex
        YKController.ConnectionCodeEnabled = true;
        DefaultFragment.showServerFinder(activity, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.inputIP).performClick();
        // The main looper is idled so the input dialog opened by the click exists before it is
        // fetched.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        InputDialog input = (InputDialog) ShadowDialog.getLatestDialog();
        String[] octets = ip.split("\\.");
        StringBuilder code = new StringBuilder();
        for (int i = 3; i >= 0; i--) {
            code.append(String.format("%02X", Integer.parseInt(octets[i])));
        }
        ((EditText) input.findViewById(android.R.id.edit)).setText(code);
        input.findViewById(android.R.id.button1).performClick();
        assertTrue("the code connects", Host.until(() -> YK.getConnection().isConnected()));
    }

    /**
     * Waits until the connection reports down, so every later connect is seen to happen anew.
     */
    private void disconnect() throws InterruptedException {
        YK.getConnection().disconnectFromUser();
        assertTrue(Host.until(() -> !YK.getConnection().isConnected()));
    }
}
