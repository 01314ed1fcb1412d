/*
 * Handles Firebase Cloud Messaging callbacks. A new token is stored in shared preferences under
 * "pendingPushToken". A data message of type "incoming_call" wakes the device, starts
 * PhoneService, asks MainActivity to open and posts a full-screen call notification with Reject
 * and Answer actions. Every call intent comes from incomingIntent and carries caller, to and
 * callId. Messages of other types are logged and ignored.
 */
package com.telroro.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class Tfn888MessagingService extends FirebaseMessagingService {
    private static final String TAG = "Tfn888Messaging";
    static final String PREFS = "tfn888_phone";
    private static final String CHANNEL_ID = "tfn888_incoming_calls";
    static final int NOTIFICATION_ID = 1888;

    @Override
    public void onCreate() {
        super.onCreate();
        // Repeat calls return at once, so calling it here and in onMessageReceived costs only the
        // flag check.
        Tfn888Firebase.initialize(this);
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "New FCM token received.");
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // apply writes asynchronously; a later token overwrites the earlier one under the same
        // key.
        prefs.edit().putString("pendingPushToken", token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Tfn888Firebase.initialize(this);

        Map<String, String> data = remoteMessage.getData();
        Log.d(TAG, "FCM message received with type=" + data.get("type"));

        // The constant goes first so a missing "type" (null) is treated as not a call.
        if (!"incoming_call".equals(data.get("type"))) {
            return;
        }

        // value trims and substitutes blanks, e.g. caller "  " becomes "Incoming call" and " 555 "
        // becomes "555".
        String caller = value(data.get("caller"), "Incoming call");
        String to = value(data.get("to"), "");
        String callId = value(data.get("callId"), "");
        // Waking runs before the notification is posted.
        wakePhoneEngine(caller, to, callId);
        showIncomingCall(caller, to, callId);
    }

    /**
     * Three separate try blocks so a failure in one step is logged and the remaining steps still
     * run.
     */
    private void wakePhoneEngine(String caller, String to, String callId) {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "888TFN:IncomingCall"
            );
            // The timed acquire releases itself after 12000 ms, so no release call is needed.
            wakeLock.acquire(12000);
        } catch (Exception error) {
            Log.w(TAG, "Could not acquire incoming-call wake lock: " + error.getMessage());
        }

        try {
            Intent serviceIntent = new Intent(this, PhoneService.class);
            // The stored username is trimmed here; blank or missing values get the same default
            // text PhoneService uses.
            String username = getSharedPreferences(PREFS, MODE_PRIVATE).getString("username", "");
            serviceIntent.putExtra(
                    "username",
                    username == null || username.trim().isEmpty()
                            ? "Ready for inbound calls"
                            : username.trim()
            );

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 a service started in the background must go through
                // startForegroundService, which PhoneService satisfies by calling startForeground
                // in onStartCommand.
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        } catch (Exception error) {
            Log.w(TAG, "Could not start phone foreground service: " + error.getMessage());
        }

        try {
            // Exceptions from the launch are only logged, and showIncomingCall still runs
            // afterwards.
            Intent wakeMain = incomingIntent("com.telroro.phone.SHOW_PUSH_CALL", caller, to, callId);
            startActivity(wakeMain);
            Log.d(TAG, "MainActivity wake requested for incoming call.");
        } catch (Exception error) {
            Log.w(TAG, "Could not wake MainActivity from FCM: " + error.getMessage());
        }
    }

    private void showIncomingCall(String caller, String to, String callId) {
        Log.d(TAG, "Showing incoming call notification for " + caller);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // High importance is what lets the channel show heads-up and full-screen alerts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Incoming 888TFN calls",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Full screen alerts for 888TFN incoming calls");
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel);
        }

        Intent full = incomingIntent("com.telroro.phone.SHOW_PUSH_CALL", caller, to, callId);
        // setClass retargets the intent to IncomingCallActivity, keeping the action, extras and
        // flags set by incomingIntent.
        full.setClass(this, IncomingCallActivity.class);
        // Request codes 1888, 1889 and 1890 keep the three PendingIntents distinct, so
        // FLAG_UPDATE_CURRENT on one does not overwrite another.
        PendingIntent fullIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, full, flags());

        PendingIntent answerIntent = PendingIntent.getActivity(
                this,
                NOTIFICATION_ID + 1,
                incomingIntent("com.telroro.phone.ANSWER_PUSH_CALL", caller, to, callId),
                flags()
        );

        PendingIntent rejectIntent = PendingIntent.getActivity(
                this,
                NOTIFICATION_ID + 2,
                incomingIntent("com.telroro.phone.REJECT_PUSH_CALL", caller, to, callId),
                flags()
        );

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        // Action icon 0 means no icon; the content intent reuses the full-screen intent, and
        // auto-cancel dismisses the notification when it is tapped.
        builder
                .setSmallIcon(getResources().getIdentifier("ic_launcher", "mipmap", getPackageName()))
                .setContentTitle("Incoming 888TFN call")
                .setContentText(caller)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_MAX)
                .setFullScreenIntent(fullIntent, true)
                .setContentIntent(fullIntent)
                .setAutoCancel(true)
                .addAction(0, "Reject", rejectIntent)
                .addAction(0, "Answer", answerIntent);

        // setTimeoutAfter exists only from API 26; it removes the alert after 45 seconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setTimeoutAfter(45000L);
        }

        // The fixed ID 1888 makes a new incoming call replace any earlier call notification.
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private Intent incomingIntent(String action, String caller, String to, String callId) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(action);
        intent.putExtra("caller", caller);
        intent.putExtra("to", to);
        intent.putExtra("callId", callId);
        intent.putExtra("openIncoming", true);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context;
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    private int flags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    private String value(String incoming, String fallback) {
        // Null or whitespace-only input yields the fallback; otherwise the trimmed value is
        // returned.
        return incoming == null || incoming.trim().isEmpty() ? fallback : incoming.trim();
    }
}
