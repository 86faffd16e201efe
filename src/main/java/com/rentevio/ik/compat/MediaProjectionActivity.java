/*
 * Short-lived activity that asks the user for screen-capture permission, passes the resulting
 * MediaProjection to the current connection and then finishes. If no projection manager is
 * available, it finishes at once.
 */
package com.rentevio.ik.compat;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.rentevio.smartclass.BaseActivity;

public class MediaProjectionActivity extends BaseActivity {
    private static final int REQUEST_CODE_SETUP = 1;

    private MediaProjectionManager mediaProjectionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (mediaProjectionManager != null) {
            startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_CODE_SETUP);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_CODE_SETUP == requestCode) {
            // The connection is looked up when the result arrives; if there is none, or
            // getMediaProjection returns null, the projection is dropped.
            IConnectionExt conn = YK.getConnectionExt();
            if (conn != null) {
                MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
                if (mediaProjection != null) {
                    // 延迟执行
                    getUiHandler().postDelayed(() -> conn.setupMediaProjection(mediaProjection), 150);
                }
            }
        }
        // Finishes in every case, including other request codes.
        finish();
    }
}
