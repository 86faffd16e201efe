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
 * update check starts and, its address being empty, offers nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherShowsTheRegisterScreenOverTheHomePage() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        Host.prepare(RuntimeEnvironment.getApplication());
        // the update check runs only with storage granted
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainControl.class.getName(), launcher.getComponent().getClassName());
        ActivityController<MainControl> controller = Robolectric.buildActivity(MainControl.class, launcher).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainControl activity = controller.get();

        Fragment register = activity.getSupportFragmentManager().findFragmentByTag(RegisterFragment.class.getName());
        assertNotNull("the register screen is shown", register);
        assertTrue(register.getView().isShown());
        View connect = activity.findViewById(R.id.connect);
        assertNotNull("the home page is under it", connect);
        assertTrue(connect.isShown());
        assertNotNull("the update check", activity.getSupportFragmentManager().findFragmentByTag(UpgradeFragment.class.getName()));
        assertTrue("its address is empty: nothing is offered", org.robolectric.shadows.ShadowDialog.getLatestDialog() == null);

        // an empty code is refused on the spot; a code is sent and refused, the licence in force
        android.widget.EditText code = register.getView().findViewById(R.id.editText);
        register.getView().findViewById(R.id.login).performClick();
        assertEquals(activity.getString(R.string.toast_invalid_auth_code), String.valueOf(code.getError()));
        code.setText("ABCD-1234-EFGH");
        register.getView().findViewById(R.id.login).performClick();
        assertTrue("refused", Host.until(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null));
        assertTrue("the register screen stays", register.isAdded() && register.getView().isShown());
        assertTrue(!com.rentevio.smartclass.RegisterManager.getInstance(null).isRegistered());
    }
}
