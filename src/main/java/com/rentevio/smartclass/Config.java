package com.rentevio.smartclass;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.core.RemoteControlService;

import java.io.File;

/**
 * Starts and stops the classroom link: init binds RemoteControlService and hands its
 * IRemoteControl to the caller once bound; uninit unbinds it, which ends the link. Also the
 * folders the link and the media screens write to.
 */
public final class Config {
    /**
     * The service went away without uninit (its process died).
     */
    public static final int CAUSE_SERVICE_DIED = 1;
    /**
     * uninit was called.
     */
    public static final int CAUSE_UNINIT = 0;

    /**
     * Custom: the integrator sets the client type on the IRemoteControl itself.
     */
    public enum ClientType {
        Custom
    }

    public interface ServiceConnection {
        void onServiceConnected(IRemoteControl remoteControl);

        void onServiceDisconnected(int cause);
    }

    private static File workingDirectory;
    private static Context appContext;
    private static IRemoteControl remoteControl;
    private static android.content.ServiceConnection binding;
    private static ServiceConnection connection;

    private Config() {
    }

    public static void init(Context context, File root, ClientType clientType, final ServiceConnection serviceConnection) {
        workingDirectory = root;
        appContext = context.getApplicationContext();
        if (binding != null) {
            uninit(appContext, false);
        }
        connection = serviceConnection;
        binding = new android.content.ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                remoteControl = ((RemoteControlService.LocalBinder) service).getRemoteControl();
                serviceConnection.onServiceConnected(remoteControl);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                remoteControl = null;
                serviceConnection.onServiceDisconnected(CAUSE_SERVICE_DIED);
            }
        };
        appContext.bindService(new Intent(appContext, RemoteControlService.class), binding, Context.BIND_AUTO_CREATE);
    }

    /**
     * @param clearHistory also forget the last server address
     */
    public static void uninit(Context context, boolean clearHistory) {
        if (binding == null) {
            return;
        }
        IRemoteControl rc = remoteControl;
        if (rc != null && clearHistory) {
            rc.clearServerAddressHistory();
        }
        context.getApplicationContext().unbindService(binding);
        binding = null;
        remoteControl = null;
        ServiceConnection conn = connection;
        connection = null;
        if (conn != null && rc != null) {
            conn.onServiceDisconnected(CAUSE_UNINIT);
        }
    }

    /**
     * The bound link, or null before init's callback and after uninit.
     */
    public static IRemoteControl getRemoteControl() {
        return remoteControl;
    }

    /**
     * The root given to init; null before the first init.
     */
    public static File getWorkingDirectory() {
        return workingDirectory;
    }

    private static File mkdirs(File dir) {
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * A folder of the app's own files: under the working directory, else the app's external or
     * internal files.
     */
    public static File getFilesDir(Context context, String name) {
        File root = workingDirectory;
        if (root == null) {
            root = context.getExternalFilesDir(null);
        }
        if (root == null) {
            root = context.getFilesDir();
        }
        return mkdirs(new File(root, name));
    }

    /**
     * A folder for photos and recordings, in the app's media folder that the gallery scans.
     */
    public static File getMediaDir(Context context, String name) {
        File root = null;
        for (File dir : context.getExternalMediaDirs()) {
            if (dir != null) {
                root = dir;
                break;
            }
        }
        if (root == null) {
            return getFilesDir(context, name);
        }
        return mkdirs(new File(root, name));
    }

    /**
     * Tablets made for the Linspirer education platform, whose launcher hides the status bar on
     * request.
     */
    public static boolean isLinspirerDevice(Context context) {
        return "linspirer".equalsIgnoreCase(Build.BRAND) || "linspirer".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
