/*
 * Builds the sign-in and call-status screen in code and updates it from call intents that arrive
 * at launch or through onNewIntent. Sign-in stores the trimmed username in the same preferences
 * file read to prefill the field, then starts PhoneService with it. handleCall keeps the last
 * shown call intent in shownCall so the on-screen Answer and Reject buttons can resend it with a
 * new action. Answering or rejecting cancels the call notification and hides those buttons. The
 * static column, image and button helpers are also used by IncomingCallActivity.
 */
package com.telroro.phone;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Launcher screen, built in code: sign-in with a username, and the state of a pushed call that
 * arrives as SHOW_PUSH_CALL, ANSWER_PUSH_CALL or REJECT_PUSH_CALL.
 */
public class MainActivity extends Activity {
    /**
     * These actions are matched in handleCall and set by IncomingCallActivity and the tests, so
     * renaming one breaks the hand-over between screens.
     */
    static final String SHOW_PUSH_CALL = "com.telroro.phone.SHOW_PUSH_CALL";
    static final String ANSWER_PUSH_CALL = "com.telroro.phone.ANSWER_PUSH_CALL";
    static final String REJECT_PUSH_CALL = "com.telroro.phone.REJECT_PUSH_CALL";
    /**
     * Shown at start, after sign-in and after a rejected call.
     */
    private static final String READY = "Ready for inbound calls";

    private EditText usernameField;
    private TextView statusView;
    private LinearLayout callButtons;
    /**
     * Set only by a SHOW_PUSH_CALL intent, in the same branch that makes the call buttons visible,
     * so a button click always has an intent to copy.
     */
    private Intent shownCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = column(this);
        root.addView(image(this, R.drawable.tfn888_logo));
        root.addView(image(this, R.drawable.login_call_center));

        usernameField = new EditText(this);
        usernameField.setHint("Username");
        usernameField.setSingleLine(true);
        // Prefills the last signed-in username, or leaves the field empty on first run.
        usernameField.setText(getSharedPreferences(Tfn888MessagingService.PREFS, MODE_PRIVATE).getString("username", ""));
        root.addView(usernameField);
        root.addView(button(this, "Sign in", R.color.tfn888_blue, Color.WHITE, v -> signIn()));

        statusView = new TextView(this);
        statusView.setText(READY);
        statusView.setTextSize(18);
        statusView.setTextColor(Color.BLACK);
        statusView.setBackgroundColor(getColor(R.color.tfn888_cyan));
        statusView.setPadding(24, 24, 24, 24);
        root.addView(statusView);

        callButtons = new LinearLayout(this);
        // The copy keeps the shown call's extras, including openIncoming, so handleCall acts on
        // it; only the action changes.
        callButtons.addView(button(this, "Answer", R.color.tfn888_blue, Color.WHITE,
                v -> handleCall(new Intent(shownCall).setAction(ANSWER_PUSH_CALL))));
        callButtons.addView(button(this, "Reject", R.color.tfn888_orange, Color.BLACK,
                v -> handleCall(new Intent(shownCall).setAction(REJECT_PUSH_CALL))));
        // Hidden until a SHOW_PUSH_CALL intent arrives.
        callButtons.setVisibility(View.GONE);
        root.addView(callButtons);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        // Runs after the views exist so a call intent that launched the activity can update them;
        // a launcher intent changes nothing.
        handleCall(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest call rather than the launch
        // intent.
        setIntent(intent);
        handleCall(intent);
    }

    private void signIn() {
        // Trimming stores " alice " as "alice" and turns an all-space entry into an empty one.
        String username = usernameField.getText().toString().trim();
        if (username.isEmpty()) {
            usernameField.setError("Enter a username");
            return;
        }

        getSharedPreferences(Tfn888MessagingService.PREFS, MODE_PRIVATE).edit().putString("username", username).apply();
        Intent serviceIntent = new Intent(this, PhoneService.class).putExtra("username", username);
        // Android O and later need startForegroundService for a service that must run in the
        // foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
        statusView.setText("Signed in as " + username + ". " + READY);
    }

    /** Intents without openIncoming, such as the launcher's, leave the screen as it is. */
    private void handleCall(Intent intent) {
        if (!intent.getBooleanExtra("openIncoming", false)) {
            return;
        }

        String action = intent.getAction();
        String caller = intent.getStringExtra("caller");
        // SHOW remembers the intent for the buttons; any other action, even with openIncoming set,
        // leaves the screen unchanged.
        if (SHOW_PUSH_CALL.equals(action)) {
            shownCall = intent;
            statusView.setText("Incoming call from " + caller + "\nto " + intent.getStringExtra("to"));
            callButtons.setVisibility(View.VISIBLE);
        } else if (ANSWER_PUSH_CALL.equals(action) || REJECT_PUSH_CALL.equals(action)) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(Tfn888MessagingService.NOTIFICATION_ID);
            // The notification has already been cancelled by the messaging service's id, so the
            // alert goes away whichever screen the choice came from.
            callButtons.setVisibility(View.GONE);
            // Answering shows the caller; rejecting returns to the ready text without the caller's
            // name.
            statusView.setText(ANSWER_PUSH_CALL.equals(action) ? "Call answered: " + caller : "Call rejected. " + READY);
        }
    }

    /**
     * Shared with IncomingCallActivity so both screens use the same vertical padded layout.
     */
    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        return layout;
    }

    static ImageView image(Context context, int drawable) {
        ImageView view = new ImageView(context);
        view.setImageResource(drawable);
        view.setPadding(0, 16, 0, 16);
        return view;
    }

    /** The tint keeps the button's own pressed and disabled looks. */
    static Button button(Context context, String label, int color, int textColor, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(label);
        button.setTextColor(textColor);
        button.setBackgroundTintList(ColorStateList.valueOf(context.getColor(color)));
        button.setOnClickListener(listener);
        return button;
    }
}
