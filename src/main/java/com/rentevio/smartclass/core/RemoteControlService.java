package com.rentevio.smartclass.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Keeps the classroom link (RemoteControl) alive while Config has it bound, and in the foreground
 * while it holds the screen-capture permission.
 */
public class RemoteControlService extends Service {
    static final String ACTION_PROJECTION_RESULT = "com.rentevio.smartclass.core.Action.ProjectionResult";
    static final String EXTRA_RESULT_CODE = "resultCode";
    static final String EXTRA_RESULT_DATA = "resultData";

    public final class LocalBinder extends Binder {
        public IRemoteControl getRemoteControl() {
            return remoteControl;
        }
    }

    private final IBinder binder = new LocalBinder();
    private RemoteControl remoteControl;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which the platform runs before any onBind or onStartCommand, so the
        // binder and the projection branch below never see a null field.
        remoteControl = new RemoteControl(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PROJECTION_RESULT.equals(intent.getAction())) {
            // A missing result code reads as 0.
            remoteControl.onProjectionResult(intent.getIntExtra(EXTRA_RESULT_CODE, 0), intent.getParcelableExtra(EXTRA_RESULT_DATA));
        }
        // A killed process is not restarted with a null intent; a projection result can't be
        // delivered again anyway.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Released before super so the link shuts down while the service is still alive.
        remoteControl.release();
        super.onDestroy();
    }
}
