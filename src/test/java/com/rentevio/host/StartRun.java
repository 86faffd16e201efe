package com.rentevio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.time.Duration;

/**
 * What Start runs: App from the manifest (Robolectric creates it), the launcher activity through
 * create, start and resume with the main looper running, then the screen written out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.prepare(app, InetAddress.getByName(System.getProperty("start.ip", "127.0.0.1")));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        // 3 s when --seconds was not given.
        run(Long.parseLong(System.getProperty("start.seconds", "3")));
        Activity activity = controller.get();
        // With no clicks the property is "", which splits to one empty name that is skipped.
        for (String click : System.getProperty("start.clicks", "").split(",")) {
            if (!click.isEmpty()) {
                // 0 means there is no id by that name, and then nothing is clicked.
                int id = activity.getResources().getIdentifier(click, "id", app.getPackageName());
                View view = id != 0 ? activity.findViewById(id) : null;
                System.out.println(view != null && view.performClick() ? "clicked " + click : "no view to click: " + click);
                // Each click gets 2 s of looper time before the next.
                run(2);
            }
        }
        File out = new File(System.getProperty("start.out", "target/start"));
        out.mkdirs();
        View root = activity.getWindow().getDecorView();
        // At least 1×1, since createBitmap rejects a zero width or height, as a decor view that
        // was never laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter texts = new PrintWriter(new File(out, "texts.txt"), "UTF-8")) {
            // The first line names the activity and says whether it is finishing.
            texts.println(activity.getClass().getName() + (activity.isFinishing() ? " finishing" : " resumed"));
            collect(root, texts);
        }
        System.out.println("wrote " + new File(out, "screen.png") + " and " + new File(out, "texts.txt"));
    }

    private static void run(long seconds) {
        // Looper time only, not real time: 3 s is 30 steps of 100 ms, run as fast as they go.
        for (long i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void collect(View view, PrintWriter out) {
        // A hidden view is skipped along with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String name = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : "-";
            // Text if there is any, otherwise an EditText's hint in brackets. Views with nothing
            // to show print no line, and views without an id print "-".
            CharSequence shown = text.getText().length() > 0 ? text.getText()
                    : view instanceof EditText && text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (shown.length() > 0) {
                out.println(name + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
