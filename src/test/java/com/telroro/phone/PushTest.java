/*
 * Checks the application's Firebase setup and how Tfn888MessagingService handles new tokens and
 * data messages under Robolectric. Most tests call handleIntent on a freshly created service
 * directly. One sends a real broadcast and pumps the main looper until Firebase's receiver asks to
 * start the messaging service, which the test then runs by hand. push builds a data-message intent
 * with a new message id on each call.
 */
package com.telroro.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The app's start, and what Play services hands the app. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Static so each push gets a distinct google.message_id across the whole run, because JUnit
     * makes a new test instance for each test.
     */
    private static int messages;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Test
    public void appStartSetsUpTheDefaultFirebaseAppOnce() {
        assertTrue(app instanceof Tfn888App);
        // The project id comes from the options set up when the app starts.
        assertEquals("YOUR_FIREBASE_PROJECT_ID", FirebaseApp.getInstance().getOptions().getProjectId());

        // Creating the messaging service must not add a second FirebaseApp.
        messagingService();
        assertEquals(1, FirebaseApp.getApps(app).size());
    }

    @Test
    public void newTokenIsStoredAsPendingPushToken() {
        // handleIntent with the NEW_TOKEN action reaches the service's onNewToken, which must keep
        // the token under pendingPushToken.
        messagingService().handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t1"));

        assertEquals("t1", app.getSharedPreferences("tfn888_phone", 0).getString("pendingPushToken", null));
    }

    @Test
    public void incomingCallBroadcastWakesThePhoneAndPostsTheFullScreenAlert() throws Exception {
        app.getSharedPreferences("tfn888_phone", 0).edit().putString("username", "alice").commit();
        app.sendBroadcast(push("incoming_call", "Bob").addFlags(Intent.FLAG_RECEIVER_FOREGROUND));

        // Firebase's receiver queues the message and starts the service from its own threads.
        for (int i = 0; i < 250 && notifications.getActiveNotifications().length == 0; i++) {
            // Each pass runs pending main-thread work, then runs any MESSAGING_EVENT service
            // intent by hand, because Robolectric only records service starts. The loop ends once
            // a notification exists, or after 250 passes of about 20 ms each.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowApp.peekNextStartedService();
            if (started != null && "com.google.firebase.MESSAGING_EVENT".equals(started.getAction())) {
                Robolectric.buildService(Tfn888MessagingService.class, shadowApp.getNextStartedService())
                        .create().startCommand(0, 1);
            } else if (started != null && "com.google.android.gms".equals(started.getPackage())) {
                shadowApp.getNextStartedService(); // Firebase's own token request
            }
            Thread.sleep(20);
        }

        // The alert is expected under id 1888, the same id CallScreenTest expects handleCall to
        // cancel.
        Notification alert = shadowOf(notifications).getNotification(1888);
        assertEquals("Bob", alert.extras.getString(Notification.EXTRA_TEXT));
        Intent full = shadowOf(alert.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), full.getComponent().getClassName());
        // The order of the actions is pinned: Reject comes first and Answer second.
        assertEquals("Reject", alert.actions[0].title);
        assertEquals("com.telroro.phone.REJECT_PUSH_CALL", shadowOf(alert.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals("com.telroro.phone.ANSWER_PUSH_CALL", shadowOf(alert.actions[1].actionIntent).getSavedIntent().getAction());

        // Once the messaging intents have been taken off the queue, the next recorded service
        // start carries the stored username "alice".
        assertEquals("alice", shadowApp.getNextStartedService().getStringExtra("username"));
        // The call push also launches MainActivity with SHOW_PUSH_CALL and the call's extras.
        Intent main = shadowApp.getNextStartedActivity();
        assertEquals("com.telroro.phone.SHOW_PUSH_CALL", main.getAction());
        assertEquals("Bob", main.getStringExtra("caller"));
        assertEquals("+18885550100", main.getStringExtra("to"));
    }

    @Test
    public void onlyIncomingCallPushesAlertAndABlankCallerReadsIncomingCall() {
        // A chat type and a missing type both post nothing and launch nothing.
        messagingService().handleIntent(push("chat", "Bob"));
        messagingService().handleIntent(push(null, "Bob"));
        assertEquals(0, notifications.getActiveNotifications().length);
        assertNull(shadowApp.getNextStartedActivity());

        // A caller of only spaces counts as blank, so the alert text falls back to "Incoming
        // call".
        messagingService().handleIntent(push("incoming_call", "  "));
        Notification alert = shadowOf(notifications).getNotification(1888);
        assertEquals("Incoming call", alert.extras.getString(Notification.EXTRA_TEXT));
        // With no stored username, the started service's username extra is the ready text.
        assertEquals("Ready for inbound calls", shadowApp.getNextStartedService().getStringExtra("username"));
    }

    private Tfn888MessagingService messagingService() {
        return Robolectric.buildService(Tfn888MessagingService.class).create().get();
    }

    /**
     * Builds the Play services data-message intent addressed to the app's package, with type and
     * caller taken from the arguments and fixed to and callId extras.
     */
    private static Intent push(String type, String caller) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage("com.telroro.phone")
                .putExtra("google.message_id", "m" + ++messages)
                .putExtra("type", type)
                .putExtra("caller", caller)
                .putExtra("to", "+18885550100")
                .putExtra("callId", "call-1");
    }
}
