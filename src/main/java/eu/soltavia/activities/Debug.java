/*
 * Shows a debug screen of three switches and a few actions over the application's Bluetooth
 * service. Each switch commits its state to the findairPrefs preferences and then acts at once: it
 * shows or cancels notification 28, pushes legacy mode into the BLE manager, or cancels and
 * reschedules the data alarm with request code 2554. Tapping synchronize shows the fog overlay and
 * asks DataSyncManager to delete puffs. The callback, resetMonitoring, then clears non-manual
 * puffs, hides the overlay and flags each known device slot for a fresh first sync. Device life
 * and counters are filled in once, in onCreate, when the service exists.
 */
package eu.soltavia.activities;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.receivers.DataCollectingReceiver;

import java.util.Calendar;

import app.data.BackgroundSync;
import app.data.BleConnectionManager;
import app.data.DataSyncManager;
import app.data.DatabaseMigrations;

public class Debug extends AppCompatActivity {

    ImageView backButton;
    Switch bluetoothSwitch,airSwitch,legacyModeSwitch;
    MainApplication application;
    /**
     * Overlay shown when synchronize starts and hidden again in resetMonitoring, so it stays up
     * while the deletes run.
     */
    RelativeLayout fogLayout;
    TextView synchronizeTV,timelineView;
    private void onBackClick(View view)
    {
        getOnBackPressedDispatcher().onBackPressed();
    }

    private void openTimeline(View view)
    {
        Intent intent = new Intent(this, DeviceTimeline.class);
        startActivity(intent);
    }
    /**
     * Runs as the callback after puffs are deleted. It marks the first sync pending again and
     * re-enables A001 notifications, so a device sends its data again.
     */
    private void resetMonitoring(MainApplication application)
    {
        DatabaseMigrations databaseMigrations = new DatabaseMigrations();
        databaseMigrations.deleteNonManualPuffs();
        databaseMigrations.close();
        // Hiding happens only after both deletes have run, so the overlay covers the whole
        // sequence started by the tap.
        fogLayout.setVisibility(View.GONE);
        //reset bluetooth monitoring
        if(application.getService() != null)
        {

            if(application.getService().primaryAddress != null)
            {
                // Slot 0 is the primary device and slot 1 the secondary. The flag is set even
                // when disconnected, but notifications are re-enabled only for a connected device.
                application.getService().firstSyncPending[0] = true;
                if(application.getService().primaryState == BluetoothProfile.STATE_CONNECTED)
                {
                    application.getService().enableNotification(application.getService().primaryAddress, 0, BleConnectionManager.CHAR_A001_UUID);
                }
            }
            if(application.getService().redAddress != null)
            {
                application.getService().firstSyncPending[1] = true;
                if(application.getService().redState == BluetoothProfile.STATE_CONNECTED)
                {
                    application.getService().enableNotification(application.getService().redAddress, 1, BleConnectionManager.CHAR_A001_UUID);
                }
            }

        }
    }
    private void synchronize(MainApplication application, View parent)
    {

        fogLayout.setVisibility(View.VISIBLE);
        // The lambda captures the passed application, so resetMonitoring uses it when
        // DataSyncManager calls back after its delete.
        DataSyncManager.getInstance(application).deletePuffs(() -> resetMonitoring(application));
    }
    /**
     * Static so the switch handlers can post it with only the application. Cancelling id 28 first
     * makes this a fresh post rather than an update of the one already shown; the bluetooth switch
     * cancels the same id when turned off.
     */
    public static void showMonitoringNotification(MainApplication application)
    {

        NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(28);
        BackgroundSync.getInstance(application).showNotification("Findair ONE", "", 28);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before super.onCreate. The title feature is requested before
        // setContentView, since window features can't be requested once content has been added.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_debug);
        // Top padding follows the system bars and bottom padding follows only the keyboard, so the
        // layout rises above the IME; with the keyboard closed the bottom padding is 0.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.parent), (v,insets) -> {
            Insets system = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(0, system.top, 0, keyboard.bottom);
            return insets;
        });

        SharedPreferences prefs = getSharedPreferences("findairPrefs",MODE_PRIVATE);
        backButton = findViewById(R.id.back);
        bluetoothSwitch = findViewById(R.id.monitoring_bluetooth);
        airSwitch = findViewById(R.id.monitoring_air);
        legacyModeSwitch = findViewById(R.id.legacy_mode);
        fogLayout = findViewById(R.id.fog);
        synchronizeTV = findViewById(R.id.synchronizeTV);
        timelineView = findViewById(R.id.timelineTV);
        backButton.setOnClickListener(this::onBackClick);
        application = (MainApplication) getApplication();
        // States are restored before the listeners are attached, so these setChecked calls don't
        // fire the handlers and repeat their side effects. Each switch defaults to off when its
        // key is absent.
        bluetoothSwitch.setChecked(prefs.getBoolean("monitoring_bluetooth",false));
        airSwitch.setChecked(prefs.getBoolean("data_collecting_system",false));
        legacyModeSwitch.setChecked(prefs.getBoolean("legacy_mode",false));
        timelineView.setOnClickListener(this::openTimeline);


        //show device life and counters
        MainApplication mainApplication = (MainApplication) getApplication();

        // Index 0 is the primary device and 1 the secondary; with no service the four labels keep
        // their layout text.
        if(mainApplication.getService() != null)
        {
            ((TextView)findViewById(R.id.primary_life)).setText(String.valueOf(mainApplication.getService().getDeviceTimes()[0]));
            ((TextView)findViewById(R.id.secondary_life)).setText(String.valueOf(mainApplication.getService().getDeviceTimes()[1]));
            ((TextView)findViewById(R.id.primary_counter)).setText(String.valueOf(mainApplication.getService().getDeviceCounters()[0]));
            ((TextView)findViewById(R.id.secondary_counter)).setText(String.valueOf(mainApplication.getService().getDeviceCounters()[1]));
        }

        synchronizeTV.setOnClickListener((x) -> synchronize(mainApplication,x));
        legacyModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean checked) {
                // commit writes synchronously, so the monitoring flag read two lines down is the
                // stored one. The BLE manager sees the change at once only when the service runs.
                // The notification is reposted only while monitoring is on.
                prefs.edit().putBoolean("legacy_mode", checked).commit();
                if(mainApplication.getService() != null)mainApplication.getService().getBleManager().legacyMode = checked;
                if(prefs.getBoolean("monitoring_bluetooth",false))showMonitoringNotification(mainApplication);
            }
        });
        bluetoothSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean checked) {
                prefs.edit().putBoolean("monitoring_bluetooth", checked).commit();
                if(checked)
                {
                    showMonitoringNotification(mainApplication);
                }
                else
                {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(28);
                }
            }
        });
        airSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean checked) {
                prefs.edit().putBoolean("data_collecting_system",checked).commit();
                Intent intent = new Intent(Debug.this, DataCollectingReceiver.class);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                // FLAG_IMMUTABLE is added only from API 23, where it exists. Request code 2554 and
                // this receiver intent match an alarm set with them, so the cancel below runs
                // whether the switch goes on or off.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        Debug.this, 2554, intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)
                );
                alarmManager.cancel(pendingIntent);

                if(checked)
                {
                    // Example: at 14:37:22 the minute and second become 0, giving 14:00:00, and
                    // adding an hour gives 15:00:00; at 23:37 the add rolls over to 00:00 the next
                    // day.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.MINUTE,0);
                    calendar.set(Calendar.SECOND,0);
                    calendar.add(Calendar.HOUR,1);
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar.get(Calendar.MINUTE);
                    ((MainApplication)getApplicationContext()).scheduleDataAlarm(calendar.getTimeInMillis(),2554);
                }

            }
        });



    }
}
