/*
 * Probes only the caller's list of addresses with the inherited per-address TCP scan instead of
 * enumerating the subnet, but still requires a local IP before scanning.
 */
package com.rentevio.ik.compat;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

/**
 * 专门查找主机 IP
 *
 */
public final class ServerTest extends ServerFinder {
    private final List<String> ips;

    public ServerTest(String[] ips, int serverPort) {
        super(serverPort);
        this.ips = Arrays.asList(ips);
    }

    @Override
    public void run() {
        IConnectionExt conn = YK.getConnectionExt();
        if (conn == null) {
            forceStop(false);
            return;
        }

        String selfAddr = conn.getLocalIp();
        if (TextUtils.isEmpty(selfAddr)) {
            forceStop(false);
            return;
        }

        scanAll(ips, selfAddr, getServerPort(), getOnFindServerListener());
        // Passes false because joining from inside this thread would wait on itself; this only
        // clears the running flag.
        forceStop(false);
    }
}
