package com.rentevio.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rentevio.smartclass.controller.YKController;
import com.rentevio.smartclass.teaapp.MainControl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import standin.StandIn;

/**
 * The app on the phone and the stand-in big screen (and classroom server) on this machine's LAN:
 * the stand-in on free ports, the app's own port setting (YKController.config) pointed at them,
 * the phone's Wi-Fi on this machine's LAN address, and MainControl launched.
 */
public final class BigScreenRig implements AutoCloseable {
    public final StandIn standIn;
    public final int ikPort, udpPort, classPort, httpPort, ftpPort;
    /**
     * The LAN address of this machine, which the phone's Wi-Fi has and the stand-ins serve on.
     */
    public final String lanIp;
    public ActivityController<MainControl> controller;

    public BigScreenRig(File dir, String... extra) throws Exception {
        // Five separate free ports. freePort closes its socket before returning, so each port is
        // only known to be free at the moment it is asked for.
        ikPort = Host.freePort();
        udpPort = Host.freePort();
        classPort = Host.freePort();
        httpPort = Host.freePort();
        ftpPort = Host.freePort();
        lanIp = Host.lanAddress().getHostAddress();
        String[] base = {"--bind", "0.0.0.0", "--host", lanIp, "--ik-port", "" + ikPort, "--udp-port", "" + udpPort, "--class-port", "" + classPort,
                "--http-port", "" + httpPort, "--ftp-port", "" + ftpPort, "--dir", dir.getPath()};
        // The extra options follow the base ones in args.
        String[] args = new String[base.length + extra.length];
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(extra, 0, args, base.length, extra.length);
        standIn = StandIn.parse(args);
        standIn.start();
        YKController.config(ikPort, udpPort, classPort);
        Host.prepare(RuntimeEnvironment.getApplication(), Host.lanAddress());
    }

    public MainControl launch() {
        controller = Robolectric.buildActivity(MainControl.class).setup();
        // Runs what setup left posted on the main looper before the activity is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * What the licence-gated connect button leads to once a server is picked: connectFromUser.
     */
    public boolean connect() throws InterruptedException {
        // Cleared first so that saw() only matches lines printed after this connect.
        StandIn.clearLog();
        com.rentevio.ik.compat.YK.getConnection().connectFromUser(lanIp);
        // False if the link is still down after until's 10 s.
        return Host.until(() -> com.rentevio.ik.compat.YK.getConnection().isConnected());
    }

    /**
     * Waits until the stand-in has printed a line containing part.
     */
    public boolean saw(String part) throws InterruptedException {
        return Host.until(() -> !StandIn.lines(part).isEmpty());
    }

    @Override
    public void close() {
        standIn.stop();
    }
}
