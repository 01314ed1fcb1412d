/*
 * Shows the caller and dialed number from the launching intent with Answer and Reject buttons made
 * by MainActivity's shared view helpers. Either button copies the whole launching intent, points
 * it at MainActivity with the matching action, starts it and closes this screen, so MainActivity's
 * handleCall receives the same extras.
 */
package com.telroro.phone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Full-screen call alert, shown over the lock screen (see the manifest). Answer and Reject hand
 * the call to MainActivity with the same extras, then close this screen.
 */
public class IncomingCallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = MainActivity.column(this);
        root.addView(MainActivity.image(this, R.drawable.tfn888_logo));

        TextView callerView = new TextView(this);
        // A missing extra prints as "null" through string concatenation rather than failing.
        callerView.setText(getIntent().getStringExtra("caller") + "\nto " + getIntent().getStringExtra("to"));
        callerView.setTextSize(24);
        callerView.setTextColor(getColor(R.color.tfn888_blue));
        root.addView(callerView);

        root.addView(MainActivity.button(this, "Answer", R.color.tfn888_blue, Color.WHITE,
                v -> handOver(MainActivity.ANSWER_PUSH_CALL)));
        root.addView(MainActivity.button(this, "Reject", R.color.tfn888_orange, Color.BLACK,
                v -> handOver(MainActivity.REJECT_PUSH_CALL)));
        setContentView(root);
    }

    private void handOver(String action) {
        // Copying the intent keeps every extra, openIncoming included, which handleCall needs
        // before it acts; finish then takes the alert off the back stack.
        startActivity(new Intent(getIntent()).setClass(this, MainActivity.class).setAction(action));
        finish();
    }
}
