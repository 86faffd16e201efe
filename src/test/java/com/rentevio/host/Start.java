package com.rentevio.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app under Robolectric as Android starts it (README: the start):
 * {@code mvn -B -q test-compile exec:exec@start -Dstart.args="--seconds 5 --out target/start"}.
 * Options: --out DIR (screen.png and texts.txt), --seconds N (how long the main looper runs after
 * the launch), --ip ADDRESS (the phone's Wi-Fi address; 127.0.0.1 reaches the stand-ins on this
 * machine), --click ID (tap the view with that id name once started; repeatable).
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) {
        StringBuilder clicks = new StringBuilder();
        // Options are read in pairs. A lone trailing argument is ignored.
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                // Passed through system properties because StartRun runs inside this JVM under
                // JUnitCore and reads them there.
                case "--out": System.setProperty("start.out", args[i + 1]); break;
                case "--seconds": System.setProperty("start.seconds", args[i + 1]); break;
                case "--ip": System.setProperty("start.ip", args[i + 1]); break;
                // Repeated clicks are joined with commas, and StartRun splits on commas, so an id
                // name cannot hold one.
                case "--click": clicks.append(clicks.length() > 0 ? "," : "").append(args[i + 1]); break;
                default:
                    // Exit code 2 is for bad options, before anything runs. 1 means the run failed
                    // and 0 means it succeeded.
                    System.err.println("unknown option " + args[i]);
                    System.exit(2);
            }
        }
        System.setProperty("start.clicks", clicks.toString());
        Result result = new JUnitCore().run(StartRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
