/*
 * Drives MainActivity and IncomingCallActivity under Robolectric, finding views by their visible
 * text and clicking buttons. One test checks that sign-in refuses a blank name without touching
 * preferences or starting a service, and stores and passes on a trimmed one. Another walks a call
 * from shown to answered, then from shown to rejected, on the main screen. The last checks that
 * the full-screen Answer hands the call to MainActivity and closes. call builds the intent each
 * test sends.
 */
package com.telroro.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign-in, and a pushed call on the main screen and on the full-screen alert. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void signInStoresTheUsernameAndStartsPhoneServiceButRefusesAnEmptyOne() {
        // The test relies on this file name equalling the PREFS name MainActivity reads, so that
        // "bob" is prefilled.
        SharedPreferences prefs = app.getSharedPreferences("tfn888_phone", 0);
        prefs.edit().putString("username", "bob").commit();
        Activity main = Robolectric.setupActivity(MainActivity.class);
        // The prefilled field is the only view whose text contains "bob", so index 0 is the
        // username field.
        EditText username = (EditText) shown(main, "bob").get(0);

        // Two spaces trim to empty, so signIn sets an error, leaves "bob" stored and starts no
        // service.
        username.setText("  ");
        click(main, "Sign in");
        assertNotNull(username.getError());
        assertEquals("bob", prefs.getString("username", null));
        assertNull(shadowOf(app).getNextStartedService());

        // " alice " trims to "alice", which is both stored and passed to PhoneService as an extra.
        username.setText(" alice ");
        click(main, "Sign in");
        assertEquals("alice", prefs.getString("username", null));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PhoneService.class.getName(), started.getComponent().getClassName());
        assertEquals("alice", started.getStringExtra("username"));
    }

    @Test
    public void pushedCallIsShownThenAnsweredOrRejected() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Posts a notification under 1888 first so the test can see handleCall cancel it when the
        // call is answered.
        notifications.notify(1888, new Notification.Builder(app, "calls").build());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, call("SHOW_PUSH_CALL")).setup().get();
        // findViewsWithText matches substrings, so the status text must hold the caller and the
        // dialed number on two lines.
        assertEquals(1, shown(main, "Incoming call from Bob\nto +18885550100").size());

        main.onNewIntent(call("ANSWER_PUSH_CALL"));
        assertNull(shadowOf(notifications).getNotification(1888));
        assertEquals(1, shown(main, "Call answered: Bob").size());
        // The call buttons are GONE, and findViewsWithText does not descend into views that are
        // not visible, so no Reject is found.
        assertTrue(shown(main, "Reject").isEmpty());

        // A second SHOW brings the buttons back and sets shownCall, so the on-screen Reject has an
        // intent to copy.
        main.onNewIntent(call("SHOW_PUSH_CALL"));
        click(main, "Reject");
        assertEquals(1, shown(main, "Call rejected. Ready for inbound calls").size());
    }

    @Test
    public void fullScreenAnswerHandsTheCallToMainActivityAndCloses() {
        // The alert reads caller and to from these extras, and Answer must copy them, callId
        // included, into the handed-on intent.
        Activity incoming = Robolectric.buildActivity(IncomingCallActivity.class, call("SHOW_PUSH_CALL")).setup().get();
        click(incoming, "Answer");

        Intent handed = shadowOf(incoming).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), handed.getComponent().getClassName());
        assertEquals("com.telroro.phone.ANSWER_PUSH_CALL", handed.getAction());
        assertEquals("Bob", handed.getStringExtra("caller"));
        assertEquals("call-1", handed.getStringExtra("callId"));
        // finish marks the activity as finishing, and the test checks that flag rather than its
        // destruction.
        assertTrue(incoming.isFinishing());
    }

    private Intent call(String action) {
        // openIncoming is set so handleCall acts on these intents; the action prefix matches
        // MainActivity's constants.
        return new Intent(app, MainActivity.class)
                .setAction("com.telroro.phone." + action)
                .putExtra("caller", "Bob")
                .putExtra("to", "+18885550100")
                .putExtra("callId", "call-1")
                .putExtra("openIncoming", true);
    }

    /** The screens are built in code without ids: views are found by the text they show. */
    private static ArrayList<View> shown(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views;
    }

    private static void click(Activity activity, String label) {
        // Matches are case-insensitive substrings, so "Reject" also matches the "Call rejected"
        // status text; only the first Button among the matches is clicked.
        for (View view : shown(activity, label)) {
            if (view instanceof Button) {
                view.performClick();
                return;
            }
        }
        // The failure names the label when no visible button shows it.
        throw new AssertionError("No button " + label);
    }
}
