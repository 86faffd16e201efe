package com.rentevio.reg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rentevio.smartclass.RegisterManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The licence stays in force: with the refusing licence library the app is not registered and a
 * code is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class RegTest {
    /**
     * With the refusing licence library nothing can register, so the environment check, the stored
     * state and a code attempt must all stay short of authorized.
     */
    @Test
    public void theRefusingLibraryLeavesTheAppUnregistered() throws Exception {
        RegisterManager manager = RegisterManager.getInstance(RuntimeEnvironment.getApplication());
        assertNotEquals(Reg.STATE_AUTHORIZED, Reg.checkEnvironment());
        assertFalse(manager.isRegistered());
        assertNotEquals(Reg.STATE_AUTHORIZED, Reg.runRegister("ABCD-EFGH-IJKL"));
        // Queued main-thread work runs here, so the last check also covers any state set after
        // runRegister returns.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("still unregistered after a code", manager.isRegistered());
    }
}
