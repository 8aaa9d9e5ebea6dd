/*
 * Builds CloudMessagingService under Robolectric and feeds it RemoteMessages that carry only data
 * maps. The first test sends four "notification" messages and checks each posted notification's
 * content intent. The expected targets are Home by default, the named activity class, Home again
 * for a class that cannot be found, and a VIEW intent when the class is "url". The second test
 * stores a reminder with its alerts off, sends "turnOnReminders" and polls DynamoDB until the
 * user's reminder appears. It then checks that both the local and the cloud copies have every
 * alert on.
 */
package eu.soltavia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.data.DatabaseMigrations;
import app.onboarding.CareData;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.models.nosql.ReminderDO;
import com.google.firebase.messaging.RemoteMessage;

import eu.soltavia.TestUsers;
import eu.soltavia.activities.Home;
import eu.soltavia.activities.Support;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudMessagingServiceTest {

    /** A notification message opens Home, the named activity (Home when unknown) or the URL. */
    @Test
    public void notificationOpensHomeTheNamedActivityOrTheUrl() {
        TestUsers.signIn();
        // create() runs the service's onCreate before any message arrives.
        CloudMessagingService service = Robolectric.buildService(CloudMessagingService.class).create().get();
        service.onMessageReceived(message(Map.of("action", "notification", "title", "Hello", "body", "Your doctor wrote")));
        service.onMessageReceived(message(Map.of("action", "notification", "title", "Chat", "body", "b", "class", Support.class.getName())));
        // This class name is not in the app, so the expected target at index 2 is Home.
        service.onMessageReceived(message(Map.of("action", "notification", "title", "Old", "body", "b", "class", "eu.soltavia.NoSuch")));
        // The literal "url" in "class" selects the separate "url" value as the target to view.
        service.onMessageReceived(message(Map.of("action", "notification", "title", "News", "body", "b", "class", "url", "url", "https://example.org/news")));

        List<Notification> shown = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Four entries mean every message posted its own notification. The index checks below rely
        // on the list keeping the order of sending.
        assertEquals(4, shown.size());
        assertEquals("Hello", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("Your doctor wrote", shadowOf(shown.get(0)).getContentText().toString());
        assertEquals(Home.class.getName(), opens(shown.get(0)).getComponent().getClassName());
        assertEquals(Support.class.getName(), opens(shown.get(1)).getComponent().getClassName());
        assertEquals(Home.class.getName(), opens(shown.get(2)).getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, opens(shown.get(3)).getAction());
        assertEquals("https://example.org/news", opens(shown.get(3)).getDataString());
    }

    /** "Turn on reminders" switches every alert of the stored reminders back on, and syncs them. */
    @Test
    public void turnOnRemindersSwitchesTheRemindersAlertsOn() {
        TestUsers.signIn();
        String id = CareData.reminder(706, 1, System.currentTimeMillis());
        DatabaseMigrations db = new DatabaseMigrations();
        // copyFromRealm gives an unmanaged copy, which can be changed outside a Realm write
        // transaction before saveReminder stores it.
        ReminderDO silenced = db.realm.copyFromRealm(db.findReminder(id));
        silenced.setSilent(true);
        silenced.setSound(false);
        silenced.setVibration(false);
        db.saveReminder(silenced);
        // The instance is closed here, and a fresh one is opened later to read what the service
        // changed.
        db.close();

        Robolectric.buildService(CloudMessagingService.class).create().get().onMessageReceived(message(Map.of("action", "turnOnReminders")));
        ReminderDO key = new ReminderDO();
        key.setUserId(CareData.userId());
        DynamoDBQueryExpression<ReminderDO> mine = new DynamoDBQueryExpression<ReminderDO>().withHashKeyValues(key);
        // Waits at most 50 times 100 ms, about 5 seconds, for the reminder to reach the cloud.
        for (int i = 0; i < 50 && new DynamoDBMapper().query(ReminderDO.class, mine).isEmpty(); i++) {
            CareData.idleFor(100);
        }

        db = new DatabaseMigrations();
        // The same checks run on the local Realm object and the first cloud item. Full-screen must
        // also be on, although the test never switched it off.
        for (ReminderDO reminder : List.of(db.findReminder(id), new DynamoDBMapper().query(ReminderDO.class, mine).get(0))) {
            assertFalse(reminder.isSilent());
            assertTrue(reminder.isSound());
            assertTrue(reminder.isVibration());
            assertTrue(reminder.isFullScreen());
        }
        db.close();
    }

    private static RemoteMessage message(Map<String, String> data) {
        // RemoteMessage.Builder needs a recipient address; the service only reads the data map.
        return new RemoteMessage.Builder("app@fcm.googleapis.com").setData(data).build();
    }

    private static Intent opens(Notification notification) {
        // getSavedIntent recovers the intent wrapped in the notification's PendingIntent.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }
}
