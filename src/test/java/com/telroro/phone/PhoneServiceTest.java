/*
 * Starts PhoneService under Robolectric with a username extra and checks the foreground
 * notification it posts, then calls onStartCommand again with a null intent. The test pins the
 * notification id, the ongoing flag, a text taken from the extra or else the ready text, and a
 * content intent that opens MainActivity.
 */
package com.telroro.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The ongoing status notification. */
@RunWith(RobolectricTestRunner.class)
public class PhoneServiceTest {
    @Test
    public void statusNotificationShowsTheUsernameOrTheDefaultAndOpensMainActivity() {
        Intent start = new Intent().putExtra("username", "alice");
        // create then startCommand runs onCreate and onStartCommand in that order, as the system
        // does.
        PhoneService service = Robolectric.buildService(PhoneService.class, start).create().startCommand(0, 1).get();

        assertEquals(89, shadowOf(service).getLastForegroundNotificationId());
        Notification status = shadowOf(service).getLastForegroundNotification();
        assertEquals("alice", status.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((status.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent open = shadowOf(status.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // A START_STICKY restart hands back a null intent.
        service.onStartCommand(null, 0, 2);
        status = shadowOf(service).getLastForegroundNotification();
        assertEquals("Ready for inbound calls", status.extras.getString(Notification.EXTRA_TEXT));
    }
}
