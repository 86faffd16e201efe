package com.rentevio.smartclass.teaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import android.view.View;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.rentevio.host.BigScreenRig;
import com.rentevio.host.BigScreenTest;
import com.rentevio.host.Host;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.controller.basic.ClassEventHandler;
import com.rentevio.smartclass.ext.ReviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/**
 * The classroom link that a big screen with student support brings: the link and its roster, the
 * drawer unlocking, each drawer tool switched on the classroom server and shown from its state,
 * the server's error, a picture as the test's content, and evaluating students.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassroomDrawerTest extends BigScreenTest {

    @Test
    public void theDrawerToolsSwitchOnTheClassroomServer() throws Exception {
        rig = new BigScreenRig(folder.getRoot(), "--students", "s1:Alice,s2:Bob", "--class-name", "7B");
        MainControl activity = rig.launch();
        assertTrue(rig.connect());
        assertTrue("the classroom link comes with the big screen", Host.until(() -> Config.getRemoteControl() != null && Config.getRemoteControl().isOnline()));
        // The link's registration message reaches the server, and the next assertion requires the
        // roster.
        assertTrue("the app registered as the teacher", saw("class <- MsgHDRegisterInfo"));
        ClassEventHandler classes = Config.getRemoteControl().findEventHandler(ClassEventHandler.class);
        assertTrue("the roster", Host.until(() -> classes.getStudents().size() == 2));
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        View drawerView = activity.findViewById(R.id.customLayer);
        // The drawer stays locked until the link is up, so its lock mode is polled.
        assertTrue("the drawer unlocks", Host.until(() -> drawer.getDrawerLockMode(drawerView) == DrawerLayout.LOCK_MODE_UNLOCKED));

        // each tool: switched on the server, then shown from the server's state
        String[][] tools = {{"broadcast", "5"}, {"lock", "9"}, {"test", "1"}};
        for (String[] tool : tools) {
            // The names must match ids in the drawer. An unknown name gives id 0 and no view.
            View button = drawerView.findViewById(activity.getResources().getIdentifier(tool[0], "id", activity.getPackageName()));
            button.performClick();
            // Action 1 switches a tool on, and action 0 switches it off.
            assertTrue(tool[0], saw("class <- MsgSwitchButton {\"taskId\":" + tool[1] + ",\"action\":1"));
            // The button's activated state follows the server's reply, not the click, so it is
            // waited for.
            assertTrue(tool[0] + " shows on", Host.until(button::isActivated));
            if (tool[0].equals("test")) {
                // while the test is on, a picture picked from the resources is the test's content
                File picture = folder.newFile("question.png");
                android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
                    bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
                }
                activity.findViewById(R.id.resources).performClick();
                // The resources button starts a viewer for a result, and that result is delivered
                // by hand with EXTRA_RETURN_URI.
                Intent viewer = shadowOf(activity).getNextStartedActivityForResult().intent;
                shadowOf(activity).receiveResult(viewer, android.app.Activity.RESULT_OK,
                        new Intent().putExtra(com.rentevio.smartclass.controller.fm.FileViewer.EXTRA_RETURN_URI, android.net.Uri.fromFile(picture)));
                assertTrue("the picture goes to the students as the question", saw("class <- MsgQA"));
                // Action 2 and a data= value starting with 1 to 9, so the picture carried
                // something.
                assertTrue(StandIn.lines("class <- MsgQA").get(0).matches(".*\\\"action\\\":2.*data=[1-9].*"));
                // a picture on the screen's web server goes as its address
                activity.findViewById(R.id.resources).performClick();
                viewer = shadowOf(activity).getNextStartedActivityForResult().intent;
                // A picture served at the rig's LAN address and HTTP port is sent as its imageUrl
                // rather than as file data.
                String address = "http://" + rig.lanIp + ":" + rig.httpPort + "/board.png";
                shadowOf(activity).receiveResult(viewer, android.app.Activity.RESULT_OK,
                        new Intent().putExtra(com.rentevio.smartclass.controller.fm.FileViewer.EXTRA_RETURN_URI, android.net.Uri.parse(address)));
                // The second MsgQA is waited for before it is read.
                assertTrue(Host.until(() -> StandIn.lines("class <- MsgQA").size() == 2));
                assertTrue(StandIn.lines("class <- MsgQA").get(1).contains("\"imageUrl\":\"" + address + "\""));
            }
            button.performClick();
            assertTrue(tool[0] + " off", saw("class <- MsgSwitchButton {\"taskId\":" + tool[1] + ",\"action\":0"));
            assertTrue(tool[0] + " shows off", Host.until(() -> !button.isActivated()));
        }

        // Action 2 with err makes the app show err as a toast.
        rig.standIn.command("class MsgSwitchButton {\"action\":2,\"err\":\"The students are busy\"}");
        // String.valueOf keeps the check null-safe before any toast exists.
        assertTrue("the server's error", Host.until(() -> "The students are busy".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));

        // evaluate: the roster to pick from, and praise sent for the picked student
        drawerView.findViewById(R.id.evaluate).performClick();
        Intent review = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), review.getComponent().getClassName());
        ReviewActivity reviewActivity = Robolectric.buildActivity(ReviewActivity.class, review).setup().get();
        ListView list = findList(reviewActivity.getWindow().getDecorView());
        assertEquals(2, list.getCount());
        // Praise with nobody checked only shows a toast. The single MsgReview checked later proves
        // nothing was sent here.
        clickText(reviewActivity.getWindow().getDecorView(), reviewActivity.getString(com.rentevio.smartclass.controller.R.string.controller__review_praise));
        assertEquals("nobody picked", reviewActivity.getString(com.rentevio.smartclass.controller.R.string.controller__toast_pick_students), ShadowToast.getTextOfLatestToast());
        // Row 1 is Bob, whose id is s2.
        list.setItemChecked(1, true);
        clickText(reviewActivity.getWindow().getDecorView(), reviewActivity.getString(com.rentevio.smartclass.controller.R.string.controller__review_praise));
        assertTrue("praise for Bob", saw("class <- MsgReview"));
        String sent = StandIn.lines("class <- MsgReview").get(0);
        // Praise is category 0, and only the checked id is sent.
        assertTrue(sent, sent.contains("\"category\":0") && sent.contains("\"studentIds\":[\"s2\"]"));
    }

    /**
     * Depth-first search that returns the first ListView under view, or null if there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the first Button whose text matches exactly. It returns the click's result, or false
     * when no Button matches.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof android.widget.Button && text.equals(((android.widget.Button) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (clickText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
