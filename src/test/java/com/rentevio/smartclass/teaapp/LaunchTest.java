package com.rentevio.smartclass.teaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.rentevio.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app starts as Android starts it: App from the manifest, then the launcher activity. The
 * licence stays in force, so the register screen covers the home page and refuses codes. The
 * update check starts and, no update server answering, offers nothing; with the stand-in's HTTP
 * server serving an update list it offers the newer version, downloads it and starts its install.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends com.rentevio.host.BigScreenTest {
    @Test
    public void launcherShowsTheRegisterScreenOverTheHomePage() throws Exception {
        // This fails unless the App from the manifest is in place, so the launch below runs as
        // Android would run it.
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        Host.prepare(RuntimeEnvironment.getApplication());
        // the update check runs only with storage granted
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The launcher activity is resolved from the manifest rather than named, so a changed
        // launcher entry fails here.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainControl.class.getName(), launcher.getComponent().getClassName());
        // setup() drives the activity to resumed; the main looper is then idled so posted fragment
        // transactions are committed before the lookups below.
        ActivityController<MainControl> controller = Robolectric.buildActivity(MainControl.class, launcher).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainControl activity = controller.get();

        // The fragments are tagged with their full class name; PopupTwiceTest's popups use the
        // simple name.
        Fragment register = activity.getSupportFragmentManager().findFragmentByTag(RegisterFragment.class.getName());
        assertNotNull("the register screen is shown", register);
        assertTrue(register.getView().isShown());
        View connect = activity.findViewById(R.id.connect);
        assertNotNull("the home page is under it", connect);
        assertTrue(connect.isShown());
        assertNotNull("the update check", activity.getSupportFragmentManager().findFragmentByTag(UpgradeFragment.class.getName()));
        // This test starts no rig, so nothing serves the update list and no dialog may appear.
        assertTrue("no update server: nothing is offered", org.robolectric.shadows.ShadowDialog.getLatestDialog() == null);

        // an empty code is refused on the spot; a code is sent and refused, the licence in force
        android.widget.EditText code = register.getView().findViewById(R.id.editText);
        register.getView().findViewById(R.id.login).performClick();
        // getError() is a CharSequence and may be null; String.valueOf turns a missing error into
        // "null", which fails the equality instead of throwing.
        assertEquals(activity.getString(R.string.toast_invalid_auth_code), String.valueOf(code.getError()));
        code.setText("ABCD-1234-EFGH");
        register.getView().findViewById(R.id.login).performClick();
        // The refusal of a sent code arrives asynchronously, so the test waits for a toast rather
        // than checking at once.
        assertTrue("refused", Host.until(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null));
        assertTrue("the register screen stays", register.isAdded() && register.getView().isShown());
        assertTrue(!com.rentevio.smartclass.RegisterManager.getInstance(null).isRegistered());
    }

    @Test
    public void theUpdateCheckOffersTheNewerVersionAndStartsItsInstall() throws Exception {
        // the stand-in's HTTP server on its default port, where the app's upgrade_url points
        rig = new com.rentevio.host.BigScreenRig(folder.getRoot(), "--http-port", "19090");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainControl activity = rig.launch();
        // The check already runs at launch, before upgrade.json is written, so this first request
        // finds no list.
        assertTrue("asked", rig.saw("GET /upgrade.json"));
        Host.idleFor(300);
        assertTrue("no update list: nothing is offered", org.robolectric.shadows.ShadowDialog.getLatestDialog() == null);

        // The download is judged only by its length (100,000 bytes), so the content can be all
        // zeros.
        byte[] apk = new byte[100_000];
        java.nio.file.Files.write(new java.io.File(folder.getRoot(), "teacher-3.1.0.apk").toPath(), apk);
        // The other app's entry has the higher versionCode (900 against 310); the offer must still
        // name 3.1.0, so the entry has to be chosen by appId.
        java.nio.file.Files.write(new java.io.File(folder.getRoot(), "upgrade.json").toPath(), ("["
                + "{\"appId\":\"com.other.app\",\"versionName\":\"9.0\",\"versionCode\":900,\"url\":\"http://127.0.0.1:19090/other.apk\"},"
                + "{\"appId\":\"com.sddkt.smartclass.teacher\",\"versionName\":\"3.1.0\",\"versionCode\":310,"
                + "\"url\":\"http://127.0.0.1:19090/teacher-3.1.0.apk\"}]").getBytes("UTF-8"));
        // The check is called again directly, now that the list is served.
        UpgradeFragment.checkUpdate(activity);
        assertTrue("offered", Host.until(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog));
        android.app.AlertDialog offer = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.tsone__upgrade_message, "3.1.0"),
                ((android.widget.TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();

        // The file is expected in the working directory under the same name as in the url.
        java.io.File saved = new java.io.File(com.rentevio.smartclass.controller.YKController.getInstance().getWorkingDirectory(), "teacher-3.1.0.apk");
        assertTrue("downloaded", Host.until(() -> saved.length() == apk.length));
        // The progress dialog is read as soon as the file is complete; the wait then covers it
        // reaching 100 and closing.
        android.app.ProgressDialog progress = (android.app.ProgressDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue("its progress shown, then closed", Host.until(() -> progress.getProgress() == 100 && !progress.isShowing()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString(), install.getData().getPath().endsWith("teacher-3.1.0.apk"));
    }
}
