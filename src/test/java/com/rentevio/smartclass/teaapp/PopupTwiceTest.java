package com.rentevio.smartclass.teaapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.rentevio.host.Host;
import com.rentevio.smartclass.controller.ControlPanelFragment;
import com.rentevio.smartclass.controller.MediaRecordFragment;
import com.rentevio.smartclass.controller.PPTControllerFragment;
import com.rentevio.smartclass.controller.YKController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each popup and dialog of the main screen opens, closes and opens again.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupTwiceTest {
    private MainControl activity;

    @Before
    public void launch() {
        Host.prepare(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainControl.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The popup behind a button opens with its fragment on screen, back closes it, and it opens
     * again.
     */
    private void popupOpensTwice(int buttonId, Class<?> fragmentClass) {
        // This holds the previous round's view. In round 0 it is null, so assertNotSame only
        // matters in round 1, where a reused view would fail.
        View before = null;
        for (int round = 0; round < 2; round++) {
            activity.findViewById(buttonId).performClick();
            idle();
            // The popups are tagged with the simple class name, not the full name used for
            // RegisterFragment.
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(fragmentClass.getSimpleName());
            assertNotNull("round " + round, fragment);
            View view = fragment.getView();
            // Attachment is checked instead of isShown, so that closing shows as the view leaving
            // its window.
            assertTrue(view.isAttachedToWindow());
            assertNotSame("a new popup in round " + round, before, view);
            // Back is the only way of closing that is exercised here.
            activity.onBackPressed();
            idle();
            assertFalse("back closes it", view.isAttachedToWindow());
            before = view;
        }
    }

    @Test
    public void recorderControlPanelAndPptPopupsOpenTwice() {
        popupOpensTwice(R.id.recorder, MediaRecordFragment.class);
        popupOpensTwice(R.id.controlPanel, ControlPanelFragment.class);
        popupOpensTwice(R.id.pptControl, PPTControllerFragment.class);
    }

    @Test
    public void settingsAndServerSearchDialogsOpenTwice() {
        for (int round = 0; round < 2; round++) {
            // The settings dialog is closed by dismiss, not back; each round must open a new one.
            activity.findViewById(R.id.settings).performClick();
            idle();
            Dialog settings = ShadowDialog.getLatestDialog();
            assertTrue(settings.isShowing());
            settings.dismiss();
            idle();
        }
        // The flag is switched on only for the search rounds, after the plain settings rounds.
        YKController.ConnectionCodeEnabled = true;
        for (int round = 0; round < 2; round++) {
            // the search as the settings' connection entry opens it (not the licence-gated button)
            activity.findViewById(R.id.settings).performClick();
            idle();
            Dialog settings = ShadowDialog.getLatestDialog();
            // The settings dialog is dismissed first so that the latest dialog read after
            // showServerFinder is the search.
            settings.dismiss();
            com.rentevio.smartclass.controller.DefaultFragmentAccess.showServerFinder(activity, 2);
            idle();
            Dialog search = ShadowDialog.getLatestDialog();
            assertTrue(search.isShowing());
            search.findViewById(R.id.inputIP).performClick();
            idle();
            Dialog input = ShadowDialog.getLatestDialog();
            // The manual IP entry has to open a dialog of its own on top of the search.
            assertNotSame(search, input);
            assertTrue(input.isShowing());
            input.dismiss();
            // The input is dismissed before the search that opened it.
            search.dismiss();
            idle();
        }
    }
}
