package com.rentevio.host;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import standin.StandIn;

/**
 * A job test against the stand-ins: a temporary folder for them, the rig the test starts, and
 * the stand-ins stopped afterwards.
 */
public abstract class BigScreenTest {
    /**
     * A fresh folder for each test, removed by the rule afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected BigScreenRig rig;

    @After
    public void stopStandIns() {
        // rig stays null when a test ends before starting one.
        if (rig != null) {
            rig.close();
        }
    }

    /**
     * Waits until the stand-ins have printed a line containing part.
     */
    protected static boolean saw(String part) throws InterruptedException {
        return Host.until(() -> !StandIn.lines(part).isEmpty());
    }
}
