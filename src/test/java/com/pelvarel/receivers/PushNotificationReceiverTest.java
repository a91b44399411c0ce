/*
 * PushNotificationReceiver is tested in two ways. The first test calls onReceive directly with a
 * push intent and checks the posted notification and the activity intent its content PendingIntent
 * starts. The second sends two pushes through sendBroadcast while LaunchContainer goes to the
 * background and comes back. It then checks that each alert survives the return, and that tapping
 * it puts the matching station into the content frame.
 */
package com.pelvarel.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelvarel.app.LaunchContainer;
import com.pelvarel.app.R;
import com.pelvarel.services.PlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationReceiverTest {

    @Test
    public void alertShowsANotificationWhoseTapOpensTheAppAtTheAlert() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Carries a title, alert text, alert id and link; the test checks what each becomes in the
        // notification and in the launch intent.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "New episode")
                .putExtra("alert", "Part two is out")
                .putExtra("aid", "77")
                .putExtra("url", "http://example.org/show");
        new PushNotificationReceiver().onReceive(app, push);

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification is posted for one push.
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("New episode", shadowOf(notification).getContentTitle().toString());
        assertEquals("Part two is out", shadowOf(notification).getContentText().toString());

        // Sending the PendingIntent makes Robolectric record the activity it starts, which is read
        // next.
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

    /**
     * Two alerts in a row while the app is in the background: each stays through the user's
     * return to the app (when the player clears its own notification), and its tap opens its station.
     */
    @Test
    public void eachOfTwoAlertsStaysUntilItsTapOpensItsStation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs the main screen through its full start-up lifecycle.
        ActivityController<LaunchContainer> main = Robolectric.buildActivity(LaunchContainer.class).setup();
        Intent started;
        // Drains the started-service queue and runs only the PlaybackService starts, so the player
        // is live and can post and clear its own notification.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (PlaybackService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(PlaybackService.class, started).create().startCommand(0, 1);
            }
        }
        for (String sid : new String[]{"201", "203"}) {
            // Puts the app in the background before each push.
            main.pause().stop();
            // setPackage keeps the broadcast within the app's own receivers.
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                    .putExtra("title", "Station " + sid).putExtra("sid", sid));
            shadowOf(Looper.getMainLooper()).idle();
            // Bringing the app back is when the player clears its notification; the alert must
            // still be there afterwards.
            main.restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
            Notification alert = null;
            // Matches by title because the player's notification can also be present; if several
            // match, the last one wins.
            for (Notification shown : shadowOf(manager).getAllNotifications()) {
                if (("Station " + sid).equals(String.valueOf(shadowOf(shown).getContentTitle()))) {
                    alert = shown;
                }
            }
            assertNotNull("no alert for station " + sid, alert);
            alert.contentIntent.send();
            // Delivers the tap's intent to the running activity as a new intent, between pause and
            // resume as the system does.
            main.pause().newIntent(shadowOf(app).getNextStartedActivity()).resume();
            shadowOf(Looper.getMainLooper()).idle();
            // The fragment in the content frame must carry the pushed station id.
            assertEquals(Long.parseLong(sid), main.get().getSupportFragmentManager().findFragmentById(R.id.contentFrame).getArguments().getLong("stationId"));
        }
    }
}
