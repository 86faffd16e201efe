package com.rentevio.smartclass.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentevio.host.BigScreenRig;
import com.rentevio.host.BigScreenTest;
import com.rentevio.host.Host;
import com.rentevio.ik.compat.YK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A big screen that another device uses refuses the connection.
 */
@RunWith(RobolectricTestRunner.class)
public class BusyScreenTest extends BigScreenTest {

    @Test
    public void aScreenInUseRefuses() throws Exception {
        rig = new BigScreenRig(folder.getRoot(), "--busy");
        rig.launch();
        YK.getConnection().connectFromUser(rig.lanIp);
        assertTrue("refused", Host.until(() -> ShadowToast.getTextOfLatestToast() != null));
        assertFalse(YK.getConnection().isConnected());
        // The refusal shows the same connection_refused_0 text that a server teardown shows.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.yk__connection_refused_0), ShadowToast.getTextOfLatestToast());
    }
}
