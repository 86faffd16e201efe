package com.rentevio.smartclass.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

/**
 * Asks the user for screen capture and hands the answer to RemoteControlService, which starts in
 * the foreground to hold the permission.
 */
public class ProjectionConsentActivity extends Activity {
    private static final int REQUEST_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // After a recreation the consent screen is already showing and is not asked for again.
        if (savedInstanceState == null) {
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAPTURE) {
            // The result goes back even on refusal. The data is passed only with RESULT_OK, so
            // null means no permission.
            startService(new Intent(this, RemoteControlService.class)
                    .setAction(RemoteControlService.ACTION_PROJECTION_RESULT)
                    .putExtra(RemoteControlService.EXTRA_RESULT_CODE, resultCode)
                    .putExtra(RemoteControlService.EXTRA_RESULT_DATA, resultCode == RESULT_OK ? data : null));
        }
        // Finishes whatever the request code, so this invisible step never lingers.
        finish();
    }
}
