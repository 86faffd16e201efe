package com.stealthcopter.networktools.ping;

import java.net.InetAddress;

/**
 * Stand-in for AndroidNetworkTools' PingResult: one ping's outcome.
 */
public class PingResult {
    public final InetAddress ia;
    public boolean isReachable;
    public String error;
    public float timeTaken;

    public PingResult(InetAddress ia) {
        this.ia = ia;
    }

    @Override
    public String toString() {
        return "PingResult{ia=" + ia + ", isReachable=" + isReachable + ", error='" + error + "', timeTaken=" + timeTaken + "}";
    }
}
