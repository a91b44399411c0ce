package com.pelvarel.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelvarel.app.LaunchContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationReceiverTest {

    @Test
    public void alertShowsANotificationWhoseTapOpensTheAppAtTheAlert() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "New episode")
                .putExtra("alert", "Part two is out")
                .putExtra("aid", "77")
                .putExtra("url", "http://example.org/show");
        new PushNotificationReceiver().onReceive(app, push);

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("New episode", shadowOf(notification).getContentTitle().toString());
        assertEquals("Part two is out", shadowOf(notification).getContentText().toString());

        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchContainer.class.getName(), opened.getComponent().getClassName());
        assertEquals("ALERT_LAUNCH", opened.getAction());
        assertTrue(opened.getBooleanExtra("fromAlert", false));
        assertEquals("77", opened.getStringExtra("alertId"));
        // A link wins over the alert id as what the app opens.
        assertEquals("url", opened.getStringExtra("type"));
        assertEquals("http://example.org/show", opened.getStringExtra("value"));
    }
}
