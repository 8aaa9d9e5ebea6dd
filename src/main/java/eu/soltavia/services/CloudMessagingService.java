/*
 * Handles push messages that carry a data payload, and stores refreshed tokens under "fcm_token"
 * in the shared preferences. The action "notification" posts a notification that opens a URL, a
 * named activity class or Home. The action "turnOnReminders" switches every stored reminder back
 * on with sound, full-screen display and vibration, saves each one marked to send, then starts one
 * reminder sync. Messages without data, or with another action, are ignored.
 */
package eu.soltavia.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.amazonaws.models.nosql.ReminderDO;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.activities.Home;

import java.util.ArrayList;

import app.data.DatabaseMigrations;
import app.data.DataSyncManager;

public class CloudMessagingService extends FirebaseMessagingService {
    /**
     * Incremented after each post so this service instance never replaces its own earlier
     * notification; it restarts at 0 when a new instance is created.
     */
    int notificationId = 0;

    /**
     * A null destination opens Home. "url" opens data with ACTION_VIEW, and any other value is
     * taken as a class name. An unknown class is logged and the Home intent is kept.
     */
    private void showNotification(String title, String body, String destination, String data) {
        Intent intent = new Intent(this, Home.class);
        if (destination != null) {
            if (destination.equals("url")) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(data));
            } else {
                try {
                    Class<?> cl = Class.forName(destination);
                    intent = new Intent(this, cl);
                } catch (ClassNotFoundException  e) {
                    e.printStackTrace();
                }
            }
        }
        // With CLEAR_TOP, an existing instance of the target activity in the task is brought
        // forward instead of being stacked again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Request code 0 without FLAG_UPDATE_CURRENT reuses any existing PendingIntent for an
        // equal intent, so its extras are not refreshed.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "FindAirWarningsNotificationChannelId")
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, notificationBuilder.build());
        notificationId++;
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());

            // The null check comes first so a payload without "action" is skipped rather than
            // compared.
            if (remoteMessage.getData().get("action") != null && remoteMessage.getData().get("action").equals("notification")) {
                showNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("body"), remoteMessage.getData().get("class"), remoteMessage.getData().get("url"));
            }
            else if (remoteMessage.getData().get("action") != null && remoteMessage.getData().get("action").equals("turnOnReminders")) {
                DatabaseMigrations db = new DatabaseMigrations();
                ArrayList<ReminderDO> reminders = (ArrayList<ReminderDO>) db.getAllReminders();
                // Every reminder is forced active and marked to send, then saved one at a time.
                for (ReminderDO rdo : reminders) {
                    rdo.setSilent(false);
                    rdo.setSound(true);
                    rdo.setFullScreen(true);
                    rdo.setVibration(true);
                    rdo.setToSend(true);
                    db.saveReminder(rdo);
                }
                DataSyncManager srDataSync = DataSyncManager.getInstance((MainApplication) getApplication());
                // One sync call covers all the saved reminders; the database is closed only after
                // it.
                srDataSync.syncReminders();
                db.close();
            }
        }
    }

    // Stores the refreshed messaging token in the preferences
    @Override
    public void onNewToken(String token) {
        Log.d("MyFirebaseMsgService", "Refreshed token: " + token);

        SharedPreferences prefs = getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fcm_token", token);
        // apply writes the token in the background without blocking this callback.
        editor.apply();
    }
}
