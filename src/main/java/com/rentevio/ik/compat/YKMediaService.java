/*
 * Runs as a foreground service for as long as it exists, showing an ongoing, non-dismissable,
 * low-importance notification. On API 26 and above it creates a notification channel once per
 * service instance, with the package name as its id and the app label as its name. The service
 * cannot be bound.
 */
package com.rentevio.ik.compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.IBinder;

import com.rentevio.smartclass.core.R;

public class YKMediaService extends Service {

    private String channelId;
    /**
     * Derived from nanoTime per instance and truncated to int, so the value differs across runs.
     */
    private final int NOTIFICATION_ID = (int) System.nanoTime();

    private Notification createNotification() {
        Context context = getApplicationContext();
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getString(R.string.yk__connection_notification))
                .setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= 26) {
            if (channelId == null) {
                ApplicationInfo appInfo = getApplicationInfo();
                NotificationChannel channel = new NotificationChannel(appInfo.packageName,
                        appInfo.loadLabel(getPackageManager()),
                        NotificationManager.IMPORTANCE_LOW);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setShowBadge(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // If the NotificationManager is missing, channelId stays null and the channel is
                // retried on the next call.
                if (nm != null) {
                    nm.createNotificationChannel(channel);
                    channelId = channel.getId();
                }
            }
            builder.setChannelId(channelId);
        }
        Notification notification = builder.build();
        // Assigning flags replaces the builder's flags, making the notification ongoing,
        // alert-once and not clearable by the user.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE
                | Notification.FLAG_NO_CLEAR;
        return notification;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, createNotification());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start the service, not bind to it.
        return null;
    }
}
