/*
 * Runs a fixed permission sequence with no UI of its own. onCreate calls
 * requestMissingPermissions, which asks the system under request 999 for whichever of storage,
 * audio and camera are missing, or goes straight to checkOverlayPermission when none are.
 * onRequestPermissionsResult moves on to the overlay step only when every result is granted. The
 * overlay settings screen returns under request 998 to onActivityResult. restartSelf finishes this
 * instance and launches a fresh one, so each retry begins again at onCreate with new checks.
 */
package com.rentevio.smartclass.teacher;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.rentevio.ik.BaseActivity;
import com.sddkt.smartclass.teacher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for storage, audio and camera at runtime, then for overlay permission, and keeps restarting
 * itself until each is granted or a runtime permission can no longer be asked for.
 */
public class ExternalRequestPermissions extends BaseActivity {
    /**
     * Scratch list used only inside requestMissingPermissions. It is emptied after being copied,
     * so it never carries entries into the next check.
     */
    private final List<String> pendingPermissions = new ArrayList<>(4);

    private void requestMissingPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(Manifest.permission.CAMERA);
        }
        // Example: with only the camera permission missing, the request array is {CAMERA}, and the
        // overlay step waits for its result.
        if (pendingPermissions.size() > 0) {
            final String[] permissions = new String[pendingPermissions.size()];
            pendingPermissions.toArray(permissions);
            pendingPermissions.clear();
            ActivityCompat.requestPermissions(this, permissions, 999);
        } else {
            // 因为悬浮窗权限获取会打开系统的设置页面，所以得用startActivityForResult
            checkOverlayPermission();
        }
    }

    private void checkOverlayPermission() {
        // Below API 23 there is no overlay permission to ask for. On later versions, an overlay
        // permission that is already granted also ends the activity at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 998);
        } else {
            finish();
        }
    }

    /**
     * finish comes first, so the old instance leaves while the new one starts with a clean
     * permission check.
     */
    private void restartSelf() {
        finish();
        final Intent intent = new Intent(this, getClass());
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an overlay permission still missing after the settings screen leads to a retry. Any
        // other request code, or a grant, ends the activity.
        if (requestCode == 998 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Toast.makeText(ExternalRequestPermissions.this, R.string.toast_alert_permission_denied, Toast.LENGTH_SHORT).show();
            restartSelf();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestMissingPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 999) {
            // The first denial shows its toast and restarts, or finishes if the permission can no
            // longer be asked for; later denials in the same batch get no toast.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    switch (permissions[i]) {
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            Toast.makeText(ExternalRequestPermissions.this, R.string.toast_write_permission_denied, Toast.LENGTH_SHORT).show();
                            break;
                        case Manifest.permission.RECORD_AUDIO:
                            Toast.makeText(ExternalRequestPermissions.this, R.string.toast_audio_permission_denied, Toast.LENGTH_SHORT).show();
                            break;
                        case Manifest.permission.CAMERA:
                            Toast.makeText(ExternalRequestPermissions.this, R.string.toast_camera_permission_denied, Toast.LENGTH_SHORT).show();
                            break;
                    }
                    // shouldShowRequestPermissionRationale is false after the user chooses not to
                    // be asked again, so restarting then would loop without ever showing a dialog.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        restartSelf();
                    } else {
                        finish();
                    }
                    return;
                }
            }
            // 因为悬浮窗权限获取会打开系统的设置页面，所以得用startActivityForResult
            checkOverlayPermission();
        }
    }
}
