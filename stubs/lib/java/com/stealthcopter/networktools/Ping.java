package com.stealthcopter.networktools;

import com.stealthcopter.networktools.ping.PingResult;
import com.stealthcopter.networktools.ping.PingStats;

import java.net.InetAddress;

/**
 * Stand-in for AndroidNetworkTools' Ping, which no registry serves: only the members the app
 * calls. Each ping is InetAddress.isReachable on a background thread.
 */
public class Ping {

    public interface PingListener {
        void onResult(PingResult pingResult);

        void onError(Exception e);

        void onFinished(PingStats pingStats);
    }

    private final String address;
    private int timeOutMillis = 1000;
    private int times = 1;
    private volatile boolean cancelled;

    private Ping(String address) {
        this.address = address;
    }

    public static Ping onAddress(String address) {
        return new Ping(address);
    }

    public Ping setTimeOutMillis(int timeOutMillis) {
        this.timeOutMillis = timeOutMillis;
        return this;
    }

    public Ping setTimes(int times) {
        this.times = times;
        return this;
    }

    public void cancel() {
        cancelled = true;
    }

    public Ping doPing(final PingListener listener) {
        new Thread(() -> {
            InetAddress inetAddress;
            try {
                inetAddress = InetAddress.getByName(address);
            } catch (Exception e) {
                listener.onError(e);
                return;
            }
            PingStats stats = new PingStats(inetAddress);
            // A times of 0 pings nothing here, while the library treats 0 as pinging until
            // cancel().
            for (int i = 0; i < times && !cancelled; i++) {
                PingResult result = new PingResult(inetAddress);
                long start = System.nanoTime();
                try {
                    result.isReachable = inetAddress.isReachable(timeOutMillis);
                } catch (Exception e) {
                    result.error = e.toString();
                }
                result.timeTaken = (System.nanoTime() - start) / 1e6f;
                stats.add(result);
                listener.onResult(result);
            }
            listener.onFinished(stats);
        }).start();
        return this;
    }
}
