/*
 * Keeps the app running as a foreground service, shown as a low-importance ongoing notification
 * whose text is the start intent's "username" extra, or a ready message when that extra is missing
 * or blank. onStartCommand picks the text, builds the notification through buildNotification and
 * promotes the service with startForeground. START_STICKY lets the system restart the service
 * after killing it, and in that case the intent may be null. Tapping the notification brings
 * MainActivity forward, and binding is not offered.
 */
package com.telroro.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class PhoneService extends Service {
    private static final String CHANNEL_ID = "tfn888_phone_status";
    private static final int NOTIFICATION_ID = 89;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, so "" is used here; getStringExtra can also
        // return null, and both cases fall through to the default text below.
        String username = intent == null ? "" : intent.getStringExtra("username");
        if (username == null || username.trim().isEmpty()) {
            username = "Ready for inbound calls";
        }

        // Callers that use startForegroundService (as Tfn888MessagingService does on API 26+)
        // require this call soon after start, so it runs on every start command.
        startForeground(NOTIFICATION_ID, buildNotification(username));
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification(String statusText) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from API 26; creating the same channel ID again on each start is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "888TFN Phone",
                    NotificationManager.IMPORTANCE_LOW
            );
            manager.createNotificationChannel(channel);
        }

        Intent openApp = new Intent(this, MainActivity.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, and
        // FLAG_IMMUTABLE is mandatory from API 31.
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, openApp, pendingFlags);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        // The icon is looked up by name at runtime; getIdentifier returns 0 if no such mipmap
        // exists.
        return builder
                .setSmallIcon(getResources().getIdentifier("ic_launcher", "mipmap", getPackageName()))
                .setContentTitle("888TFN Phone running")
                .setContentText(statusText)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }
}
