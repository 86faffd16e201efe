package com.stealthcopter.networktools.ping;

import java.net.InetAddress;

/**
 * Stand-in for AndroidNetworkTools' PingStats: the totals of one run.
 */
public class PingStats {
    public final InetAddress ia;
    public long noPings;
    public long packetsLost;
    public float minTimeTaken = -1;
    public float maxTimeTaken = -1;
    private float totalTimeTaken;

    public PingStats(InetAddress ia) {
        this.ia = ia;
    }

    public void add(PingResult result) {
        noPings++;
        if (!result.isReachable) {
            packetsLost++;
            return;
        }
        totalTimeTaken += result.timeTaken;
        minTimeTaken = minTimeTaken < 0 ? result.timeTaken : Math.min(minTimeTaken, result.timeTaken);
        maxTimeTaken = Math.max(maxTimeTaken, result.timeTaken);
    }

    public float getAverageTimeTaken() {
        long received = noPings - packetsLost;
        return received > 0 ? totalTimeTaken / received : 0;
    }

    @Override
    public String toString() {
        return "PingStats{ia=" + ia + ", noPings=" + noPings + ", packetsLost=" + packetsLost
                + ", averageTimeTaken=" + getAverageTimeTaken() + ", minTimeTaken=" + minTimeTaken
                + ", maxTimeTaken=" + maxTimeTaken + "}";
    }
}
