/*
 * Calls DataCollectingReceiver.onReceive directly for a signed-in user whose phone reports a GPS
 * location. It then polls DynamoDB until a TimestampsDO row for that user appears. The row must be
 * dated no earlier than the test start and hold the exact temperature, humidity and air-quality
 * values asserted. The receiver must also have scheduled its own next run at least an hour after
 * the start.
 */
package eu.soltavia.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.test.core.app.ApplicationProvider;

import app.onboarding.CareData;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.models.nosql.TimestampsDO;

import eu.soltavia.TestUsers;
import eu.soltavia.server.StandInServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DataCollectingReceiverTest {

    /** Begins behind the premium check, at the hourly alarm that Home arms for premium users. */
    @Test
    public void hourlySnapshotStoresTheTimeWithWeatherAndAirQualityAndRearms() throws Exception {
        StandInServer.start();
        Application app = ApplicationProvider.getApplicationContext();
        TestUsers.signIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location nearWarsaw = new Location(LocationManager.GPS_PROVIDER);
        nearWarsaw.setLatitude(52.20);
        nearWarsaw.setLongitude(21.05);
        nearWarsaw.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(nearWarsaw);
        // Allows exact alarms so the receiver can arm its next run. On recent Android versions,
        // asking for an exact alarm without this permission throws.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Both the stored row's date and the next alarm's trigger time are measured against this
        // instant.
        long start = System.currentTimeMillis();

        new DataCollectingReceiver().onReceive(app, new Intent(app, DataCollectingReceiver.class));

        TimestampsDO key = new TimestampsDO();
        key.setUserId(CareData.userId());
        DynamoDBQueryExpression<TimestampsDO> mine = new DynamoDBQueryExpression<TimestampsDO>().withHashKeyValues(key);
        // Polls at most 200 times, 100 ms apart, which is about 20 seconds. The loop stops as soon
        // as the user's query returns a row.
        for (int i = 0; i < 200 && new DynamoDBMapper().query(TimestampsDO.class, mine).isEmpty(); i++) {
            CareData.idleFor(100);
        }
        List<TimestampsDO> stored = new DynamoDBMapper().query(TimestampsDO.class, mine);
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).getDate() >= start);
        // A delta of 1e-9 makes these double comparisons effectively exact.
        assertEquals(12.0, stored.get(0).getTemp(), 1e-9);
        assertEquals(71.0, stored.get(0).getHumidity(), 1e-9);
        assertEquals(61.0, stored.get(0).getAirQuality(), 1e-9);

        ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // The next alarm's PendingIntent must target this same receiver class, so each run arms
        // the one after it.
        assertEquals(DataCollectingReceiver.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
        // 3600000 ms is one hour, so the next run comes no sooner than an hour after the test
        // began.
        assertTrue(next.getTriggerAtMs() >= start + 3600000L);
    }
}
