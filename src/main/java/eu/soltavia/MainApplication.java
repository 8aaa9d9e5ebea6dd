/*
 * Boots the app process and serves as a shared hub for screens, receivers and services. On
 * creation it initialises Realm, the AWS mobile client and the notification channels. Unless the
 * "manual" preference says otherwise, it starts and binds the foreground MainService, then
 * restores counters, device defaults and session flags from the per-user preferences and fetches
 * an FCM token. Later calls use it to load and cache the user profile, schedule and cancel
 * reminder, data-collection and one-off alarms, refresh Cognito credentials, resolve the device
 * location with fallbacks, and keep one geofence around the last location. The static context
 * captured in onCreate backs the alarm helpers, so onCreate must run before them. counterState,
 * counterStateSecondary, drugNames and activeNotificationIds are shared mutable state that several
 * of these paths read and write.
 */
package eu.soltavia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Application;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobile.user.IdentityManager;
import com.amazonaws.mobile.user.IdentityProvider;
import com.amazonaws.mobile.user.signin.CognitoUserPoolsSignInProvider;
import com.amazonaws.mobile.user.signin.SignInManager;
import com.amazonaws.mobile.user.signin.SignInProvider;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedQueryList;
import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.ReminderDO;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.firebase.messaging.FirebaseMessaging;

import eu.soltavia.activities.Home;
import eu.soltavia.receivers.AlarmFindairOneReceiver;
import eu.soltavia.receivers.BootReceiver;
import eu.soltavia.receivers.DataCollectingReceiver;
import eu.soltavia.receivers.ShutdownReceiver;
import eu.soltavia.receivers.alarm.AlarmReceiver;
import eu.soltavia.services.DataCollectingService;
import eu.soltavia.services.GeofenceService;
import eu.soltavia.services.MainService;
import eu.soltavia.utils.Action;
import eu.soltavia.utils.CompletionListener;
import eu.soltavia.utils.AppUtils;
import eu.soltavia.utils.SignInCallback;
import eu.soltavia.utils.Prefs;
import eu.soltavia.utils.IntentFilters;
import eu.soltavia.utils.ConnectivityUtils;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import com.google.android.gms.common.ConnectionResult;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import data.AppHelper;
import app.data.BackgroundSync;
import app.data.DataSyncManager;
import app.data.DatabaseMigrations;
import app.data.DeviceStatusReporter;

import startup.AppInitializer;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

/**
 * Registers itself as the connection and failure listener of the GoogleApiClient built in
 * onCreate. Its connection callbacks have empty bodies, and onResult only logs the status.
 */
public class MainApplication extends Application implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {
    /**
     * Set at the start of onCreate and read by the alarm helpers and getContext. It is null until
     * onCreate has run.
     */
    private static Context appContext;

    /**
     * Created once by getGeofencePendingIntent and then reused, so that adding and removing
     * geofences both refer to the same PendingIntent.
     */
    private PendingIntent geofencePendingIntent;
    /**
     * Non-null once registerReceivers has registered it. The null check there keeps the shutdown
     * receiver from being registered twice.
     */
    private ShutdownReceiver shutdownReceiver;
    public GoogleApiClient googleApiClient;
    /**
     * Primary counter, loaded in onCreate from the per-user preference "counterState" (default 0).
     * saveProfile raises the profile's stored state to this value when this value is higher, and
     * ProfileLoader overwrites it from a freshly loaded profile.
     */
    public long counterState;
    /**
     * Secondary counter, kept in the per-user preference "counterStateRed" and handled the same
     * way as counterState.
     */
    public long counterStateSecondary;
    /**
     * Lazily created by getRingtone and then shared, so that cancelReminder can stop the ringtone
     * that is playing.
     */
    private Ringtone ringtone;
    private Vibrator vibrator;

    public interface LocationSettingsCallback {
        void onLocationSettings(boolean isSuccess);
    }

    public interface LocationCallback {
        void onLocation(Location location);
    }

    public interface ProfileCallback {
        void onProfileLoaded(ProfilesDO profile);
    }

    /**
     * Cached profile, or null until ProfileLoader or saveProfile sets it. While it is non-null,
     * getProfile answers from it without touching the database.
     */
    private ProfilesDO profile;
    /**
     * Callbacks waiting for ProfileLoader. Copy-on-write lets getProfile add entries from any
     * thread while the main-thread delivery loops remove entries during iteration, because each
     * iterator walks a snapshot.
     */
    private List<ProfileCallback> pendingProfileCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Reset to a new empty map each time initMobileClient runs.
     */
    public HashMap<String, RealmConfiguration> realmConfigs;
    private MainService mainService;
    private DataCollectingService dataCollectingService;

    /**
     * Maps drug id to drug name and is rebuilt wholesale by loadReminders. registerReceivers
     * treats null as meaning that reminders have not yet been loaded in this process.
     */
    public HashMap<String, String> drugNames;
    public Notification notification = null;
    public int pendingCount = 0;
    public int maxCount = 6;
    private AppHelper appHelper;
    /**
     * Called from onCreate after Realm.init. The AWS mobile client is initialised before
     * AppInitializer.init runs.
     */
    private void initMobileClient() {
        realmConfigs = new HashMap<>();
        AWSMobileClient.initializeMobileClientIfNecessary(getApplicationContext());
        AppInitializer.init(this);
    }

    /**
     * Clears "manual" with a synchronous commit, so that the next onCreate starts and binds
     * MainService on its own (onCreate does so only while "manual" is false). Binding leads to
     * mainServiceConnection.onServiceConnected, which stores the service and calls
     * startInitialize.
     */
    private void startMainService() {
        SharedPreferences findairPrefs = getSharedPreferences("findairPrefs", MODE_PRIVATE);
        findairPrefs.edit().putBoolean("manual", false).commit();
        Intent intent = new Intent(getApplicationContext(), MainService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // On Android 12 and later a background start can throw
                // ForegroundServiceStartNotAllowedException. The early return then skips
                // bindService, so mainService stays null and getService keeps returning null.
                startForegroundService(intent);
            } catch (ForegroundServiceStartNotAllowedException e) {
                return;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        bindService(intent, getMainServiceConnection(), BIND_AUTO_CREATE);
    }

    /**
     * Builds an implicit "eu.soltavia.ALARM" broadcast limited to this package. The request code
     * is the reminder date in whole seconds, cast to int. Example: date 1,700,000,000,000 ms gives
     * request code 1,700,000,000. PendingIntent matching ignores extras, so a second call for the
     * same date returns the same PendingIntent with its reminderId and reminderTime replaced
     * (FLAG_UPDATE_CURRENT).
     */
    public PendingIntent getAlarmPendingIntent(ReminderDO reminderDO, long when) {
        Intent intent = new Intent("eu.soltavia.ALARM");
        intent.setPackage(appContext.getPackageName());
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("reminderId", reminderDO.getReminderId());
        intent.putExtra("reminderTime", when);
        return PendingIntent.getBroadcast(appContext, (int) (Math.round(reminderDO.getDate()) / 1000),
                intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Explicit AlarmReceiver broadcast, shared by scheduleAlarmClock and the cleanup in
     * registerReceivers. The request code adds the numeric drug id and the rounded dosage to the
     * date in seconds. Example: date 1,700,000,000,000 ms, drug "12" and dosage 2.0 give
     * 1,700,000,014. It is not one-shot, so the same PendingIntent can be rebuilt later to cancel
     * the alarm.
     */
    public PendingIntent getReminderPendingIntent(ReminderDO reminderDO, long when) {
        Intent intent = new Intent("eu.soltavia.ALARM");
        intent.setPackage(appContext.getPackageName());
        intent.setClass(appContext, AlarmReceiver.class);
        intent.putExtra("reminderId", reminderDO.getReminderId());
        intent.putExtra("reminderTime", when);
        try {
            return PendingIntent.getBroadcast(appContext,
                    (int) (Math.round(reminderDO.getDate()) / 1000 + Integer.parseInt(reminderDO.getDrugId()) +
                            (reminderDO.getDosage() != null ? Math.round(reminderDO.getDosage()) : 0)),
                    intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (NumberFormatException e) {
            // Reached when the drug id is null or not a number, since Integer.parseInt throws
            // NumberFormatException in both cases. The drug id term is replaced by -1, so the
            // example above with a non-numeric drug would give 1,700,000,001.
            return PendingIntent.getBroadcast(appContext,
                    (int) (Math.round(reminderDO.getDate()) / 1000 - 1 +
                            (reminderDO.getDosage() != null ? Math.round(reminderDO.getDosage()) : 0)),
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
    }

    /**
     * In demo mode, and when a profile is already cached, the callback runs at once on the
     * caller's thread (with null in demo mode). Otherwise the callback is queued and a new
     * ProfileLoader thread is started. ProfileLoader later delivers the result to every queued
     * callback on the main thread.
     */
    public void getProfile(ProfileCallback callback) {
        SharedPreferences sharedPreferences = getSharedPreferences("findairPrefs", MODE_PRIVATE);
        if (sharedPreferences.getBoolean("demo", false)) {
            callback.onProfileLoaded(null);
        } else if (profile == null) {
            pendingProfileCallbacks.add(callback);
            ProfileLoader profileLoader = new ProfileLoader();
            Thread thread = new Thread(profileLoader);
            thread.start();
        } else
            callback.onProfileLoaded(profile);
    }

    /**
     * Uses the device's default alarm sound. RingtoneManager.getRingtone can return null, so
     * callers check the result before using it.
     */
    public Ringtone getRingtone() {
        if (ringtone == null) {
            Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            ringtone = RingtoneManager.getRingtone(appContext, defaultRingtoneUri);
        }
        return ringtone;
    }

    /**
     * Android 12 and later require exact-alarm permission. When this returns false, every
     * scheduling method here skips the alarm without reporting anything.
     */
    private boolean canScheduleExactAlarms(AlarmManager alarmManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return alarmManager.canScheduleExactAlarms();
        } else {
            return true;
        }
    }

    /**
     * Channels exist only on Android O and later, so older versions return at once. Deleting an id
     * that does not exist has no effect. Creating a channel whose id already exists keeps the
     * importance the user set for it, so the importances below apply only to new channels.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.deleteNotificationChannel("findair_channel");
        mNotificationManager.deleteNotificationChannel("default");
        mNotificationManager.deleteNotificationChannel("10001");
        mNotificationManager.deleteNotificationChannel("10002");

        mNotificationManager.deleteNotificationChannel("findAir");

        NotificationChannel warningsNotificationChannel = new NotificationChannel("FindAirWarningsNotificationChannelId",this.getString(R.string.findair_warning_notification_channel_name),NotificationManager.IMPORTANCE_DEFAULT);
        NotificationChannel medicationRemindersNotificationChannel = new NotificationChannel("FindAirMedicationRemindersNotificationChannelId",this.getString(R.string.findair_medication_reminders_notification_channel_name),NotificationManager.IMPORTANCE_HIGH);
        medicationRemindersNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationChannel foregroundServicesNotificationChannel = new NotificationChannel("FindAirForegroundSServicesNotificationChannelId",this.getString(R.string.findair_foreground_services_notification_channel_name),NotificationManager.IMPORTANCE_MIN);
        // Setting a null sound keeps the low-importance foreground-service channel silent.
        foregroundServicesNotificationChannel.setSound(null,null);
        mNotificationManager.createNotificationChannel(warningsNotificationChannel);
        mNotificationManager.createNotificationChannel(medicationRemindersNotificationChannel);
        mNotificationManager.createNotificationChannel(foregroundServicesNotificationChannel);
    }

    /**
     * Binding is asynchronous, so a call that finds the service unbound starts and binds it but
     * still returns null. A later call returns the service once onServiceConnected has run.
     */
    public MainService getService() {
        if (mainService == null) {
            System.out.println("Service is null");
            startMainService();
        }
        return mainService;
    }

    public Vibrator getVibrator() {
        if (vibrator == null)
            vibrator = (Vibrator) appContext.getSystemService(VIBRATOR_SERVICE);
        return vibrator;
    }

    /**
     * Returns the same connection object that startMainService binds with. unbindService needs
     * that same instance to match the binding.
     */
    public ServiceConnection getMainServiceConnection() {
        return mainServiceConnection;
    }

    /**
     * Tracks the DataCollectingService bound by startDataCollecting. As soon as it connects it is
     * told to stop when idle.
     */
    private final ServiceConnection dataCollectingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            dataCollectingService = ((DataCollectingService.LocalBinder) service).getService();
            dataCollectingService.stopWhenIdle();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("DATACOLLECTING", "OnServiceDisconnect");
            dataCollectingService = null;
        }
    };

    /**
     * Each time MainService connects, including after a restart, the service is stored and
     * startInitialize is called. On disconnect it resets its connections before the reference is
     * dropped, so getService will start it again.
     */
    private final ServiceConnection mainServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mainService = ((MainService.LocalBinder) iBinder).getService();
            mainService.startInitialize();
        }


        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d("MainService", "OnServiceDisconnect");
            if (mainService != null) {
                mainService.resetConnections();
                mainService = null;
            }
        }
    };

    /**
     * Ids of notifications the app currently shows, as reported through addNotificationId and
     * removeNotificationId. The list allows duplicates, and each removal drops only the first
     * match.
     */
    ArrayList<Integer> activeNotificationIds = new ArrayList<>();

    public boolean isNotificationActive(Integer notificationTag) {
        return activeNotificationIds.contains(notificationTag);
    }

    /**
     * Reports true when either the network provider or the GPS provider is on.
     */
    public boolean isLocationEnabled() {
        LocationManager service = (LocationManager) MainApplication.this.getSystemService(LOCATION_SERVICE);
        return service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ||
                service.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Together with onConnectionFailed and onConnected, these GoogleApiClient callbacks take no
     * action. onResult only logs the status it receives.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onResult(@NonNull Status status) {
        Log.d("findAir", "onResult: " + status);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    /**
     * The first call registers a ShutdownReceiver. With drug names loaded, the boot logic runs at
     * once with an empty Intent. Otherwise reminders are fetched first, old ones are removed with
     * their alarms, reminders are synced, and the boot logic runs on the loader thread.
     */
    public void registerReceivers() {
        if (shutdownReceiver == null) {
            shutdownReceiver = new ShutdownReceiver();
            // The shutdown receiver is registered at runtime on the application context. It
            // therefore lives as long as the process, and the null check above limits it to one
            // per process.
            registerReceiver(shutdownReceiver, new IntentFilter("android.intent.action.ACTION_SHUTDOWN"));
        }
        // A non-null drugNames means loadReminders has already processed a reminder list in this
        // process. The boot logic then runs immediately on the calling thread.
        if (drugNames != null) {
            BootReceiver bootReceiver = new BootReceiver();
            Intent intent = new Intent();
            // BootReceiver.onReceive is called directly rather than through a broadcast, so it
            // runs synchronously on this thread with an Intent that has no action.
            bootReceiver.onReceive(MainApplication.this, intent);
        } else {
            // This action runs on the HandlerThread created by loadReminders after the local
            // reminders have been refreshed. The database cleanup, sync and boot logic therefore
            // run off the main thread.
            loadReminders(new Action() {
                @Override
                public void execute() {
                    DatabaseMigrations database = new DatabaseMigrations();
                    for (ReminderDO reminderDO : database.getAllReminders()) {
                        if (reminderDO.isOldReminder()) {
                            database.removeReminder(reminderDO);
                            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            // A reminder can be scheduled through any of three PendingIntent
                            // variants, which differ in request code or target. All three are
                            // rebuilt with the reminder's date and cancelled, so no alarm for a
                            // removed reminder is left behind.
                            alarmManager.cancel(getReminderBroadcastIntent(reminderDO, Math.round(reminderDO.getDate())));
                            alarmManager.cancel(getAlarmPendingIntent(reminderDO, Math.round(reminderDO.getDate())));
                            alarmManager.cancel(getReminderPendingIntent(reminderDO, Math.round(reminderDO.getDate())));
                        }
                    }
                    // The local database is closed before syncing, so DataSyncManager works
                    // without this instance held open.
                    database.close();
                    DataSyncManager.getInstance(MainApplication.this).syncReminders();
                    BootReceiver bootReceiver = new BootReceiver();
                    Intent intent = new Intent();
                    bootReceiver.onReceive(MainApplication.this, intent);
                }
            });
        }
    }

    /**
     * Runs when a previous sign-in is resumed at start, as Login does after a fresh sign-in:
     * stores the cached identity id as "userId", when there is one, and registers the receivers.
     */
    public void prepareSession() {
        String cachedUserId = AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID();
        if (cachedUserId != null) {
            getSharedPreferences("findairPrefs", MODE_PRIVATE).edit().putString("userId", cachedUserId).apply();
        }
        registerReceivers();
    }

    /**
     * Adapts refreshCredentials to a boolean listener and drops the provider argument. The
     * listener may run synchronously, as it does when the device is offline.
     */
    public void signIn(CompletionListener completionListener) {
        refreshCredentials(new SignInCallback() {
            @Override
            public void onSignInResult(boolean isSuccess, SignInProvider provider) {
                completionListener.onComplete(isSuccess);
            }

        });
    }

    /**
     * Offline, the callback gets false and null at once. Online, the credentials are refreshed
     * with the current identity provider when there is one, or else with the previously signed-in
     * provider. The handlers passed to SignInManager.getInstance have empty bodies, so the result
     * reaches the caller only through the handler given to refreshCredentialsWithProvider.
     */
    public void refreshCredentials(SignInCallback callback) {
        if (ConnectivityUtils.isOnline(this)) {
            // The cast requires the current provider, whenever one exists, to be a
            // CognitoUserPoolsSignInProvider.
            CognitoUserPoolsSignInProvider signInProvider = (CognitoUserPoolsSignInProvider) AWSMobileClient.defaultMobileClient().getIdentityManager().getCurrentIdentityProvider();

            if (signInProvider == null) {
                SignInManager.dispose();
                final SignInManager signInManager = SignInManager.getInstance(this, new IdentityManager.SignInResultsHandler() {
                    @Override
                    public void onSuccess(IdentityProvider identityProvider) {

                    }

                    @Override
                    public void onError(IdentityProvider identityProvider, Exception e) {

                    }

                    @Override
                    public void onCancel(IdentityProvider identityProvider) {

                    }
                });

                final CognitoUserPoolsSignInProvider previousSignInProvider =
                        (CognitoUserPoolsSignInProvider)
                                signInManager.getPreviouslySignedInProvider();

                // Only a provider remembered from an earlier sign-in can be refreshed here.
                // Without one, the callback reports failure with a null provider.
                if (previousSignInProvider != null) {
                    signInManager.refreshCredentialsWithProvider(null, previousSignInProvider,
                            new IdentityManager.SignInResultsHandler() {
                                @Override
                                public void onSuccess(IdentityProvider provider) {
                                    callback.onSignInResult(true, previousSignInProvider);
                                }

                                @Override
                                public void onCancel(IdentityProvider provider) {
                                    callback.onSignInResult(false, previousSignInProvider);
                                }

                                @Override
                                public void onError(IdentityProvider provider, Exception ex) {
                                    callback.onSignInResult(false, previousSignInProvider);
                                    ex.printStackTrace();
                                }
                            });
                } else {
                    callback.onSignInResult(false, null);
                }
            } else {
                SignInManager.dispose();
                SignInManager signInManager = SignInManager.getInstance(MainApplication.this,
                        new IdentityManager.SignInResultsHandler() {
                            @Override
                            public void onSuccess(IdentityProvider provider) {

                            }

                            @Override
                            public void onError(IdentityProvider provider, Exception ex) {

                            }

                            @Override
                            public void onCancel(IdentityProvider provider) {

                            }
                        });
                // Success, error and cancellation each call the callback exactly once. Errors also
                // print their stack trace.
                signInManager.refreshCredentialsWithProvider(null, signInProvider,
                        new IdentityManager.SignInResultsHandler() {
                            @Override
                            public void onSuccess(IdentityProvider provider) {
                                callback.onSignInResult(true, signInProvider);
                            }

                            @Override
                            public void onError(IdentityProvider provider, Exception ex) {
                                callback.onSignInResult(false, signInProvider);
                                ex.printStackTrace();
                            }

                            @Override
                            public void onCancel(IdentityProvider provider) {
                                callback.onSignInResult(false, signInProvider);
                            }
                        });
            }
        } else {
            callback.onSignInResult(false, null);
        }
    }

    /**
     * Tolerates null arguments. Passing an Integer selects remove(Object), which removes by value
     * and not by index.
     */
    public void removeNotificationId(Integer notificationTag) {
        if (activeNotificationIds != null && notificationTag != null) {
            activeNotificationIds.remove(notificationTag);
        }
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static Context getContext() {
        return appContext;
    }

    /**
     * Runs the DataSyncManager puff and connection-event syncs. This body neither sets nor cancels
     * any alarm.
     */
    public void resetAlarms() {
        DataSyncManager sync = DataSyncManager.getInstance(this);
        sync.syncPuffs();
        sync.syncConnectionEvents();
    }

    public void syncTimestamps() {
        DataSyncManager sync = DataSyncManager.getInstance(this);
        sync.syncTimestamps();
    }

    /**
     * Schedules an exact alarm clock that fires the explicit AlarmReceiver PendingIntent from
     * getReminderPendingIntent, the same intent that registerReceivers cancels. The show intent
     * opens Home and uses request code 1 for every reminder, so all reminders share one show
     * PendingIntent whose extras are replaced each time.
     */
    public void scheduleAlarmClock(ReminderDO reminderDO, long when) {
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);

        PendingIntent operation = this.getReminderPendingIntent(reminderDO, when);
        Intent showIntent = new Intent(appContext, Home.class);
        PendingIntent showOperation =
                PendingIntent.getActivity(appContext, 1, showIntent,
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);

        if (canScheduleExactAlarms(alarmManager)) {
            Log.d("findairAlarms", new Date(when).toString());
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(when, showOperation), operation);
        }
    }


    /**
     * alarmId is the request code, and extras play no part in matching. onCreate uses 2554 and
     * cancels with an identical intent and flags before rescheduling, which keeps only one pending
     * data alarm. The same broadcast PendingIntent also serves as the alarm clock's show intent.
     */
    public void scheduleDataAlarm(long when, int alarmId) {
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(appContext, DataCollectingReceiver.class);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, alarmId, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        if (canScheduleExactAlarms(alarmManager)) {
            Log.d("dataAlarmTimeSet", new Date(when).toString());
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(when, pendingIntent), pendingIntent);
        }
    }

    /**
     * The reminderId extra does not affect matching, so two calls with the same alarmId replace
     * each other and the later reminderId wins. cancelReminder cancels one of these alarms by
     * rebuilding the intent with a request code computed from the reminder.
     */
    public void scheduleOneAlarm(long when, int alarmId, String reminderId) {
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(appContext, AlarmFindairOneReceiver.class);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("reminderId", reminderId);
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, alarmId, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        if (canScheduleExactAlarms(alarmManager)) {
            Log.d("findairOneAlarm", new Date(when).toString());
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(when, pendingIntent), pendingIntent);
        }
    }

    /**
     * The location may also be the stored or default fallback produced by getLastKnownLocation.
     * Slot 0 writes "lastLocationBlue" and broadcasts ACTION_INHALER_LOST; every other slot writes
     * "lastLocationRed" and broadcasts the red variant. The value is "lat;lon;millis" built from
     * Double.toString, for example "52.1;21.0;1700000000000", so the decimal point does not depend
     * on the locale.
     */
    public void saveLastLocation(final int slot) {
        this.getLastKnownLocation(new LocationCallback() {
            @Override
            public void onLocation(Location location) {
                // No location is delivered when the location permission is missing
                if (location == null) {
                    return;
                }
                if (slot == 0) {
                    getSharedPreferences("findairPrefs", MODE_PRIVATE).edit()
                            .putString("lastLocationBlue",
                                    String.format("%s;%s;%s",
                                            location.getLatitude(),
                                            location.getLongitude(),
                                            Calendar.getInstance().getTimeInMillis()
                                    )
                            ).apply();
                    Intent intent = new Intent("eu.soltavia.ACTION_INHALER_LOST");
                    intent.setPackage(getPackageName());
                    // setPackage limits the broadcast to this app's own receivers.
                    MainApplication.this.sendBroadcast(intent);
                } else {
                    getSharedPreferences("findairPrefs", MODE_PRIVATE).edit()
                            .putString("lastLocationRed",
                                    String.format("%s;%s;%s",
                                            location.getLatitude(),
                                            location.getLongitude(),
                                            Calendar.getInstance().getTimeInMillis()
                                    )
                            ).apply();
                    Intent intent = new Intent("eu.soltavia.ACTION_INHALER_LOST_RED");
                    intent.setPackage(getPackageName());
                    MainApplication.this.sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * Places one exit geofence with request id "id", radius 100 m and an expiry of 86,400,000 ms
     * (24 hours) around the last known location. Adding a geofence with an existing request id
     * replaces that geofence, so repeated calls move the single fence rather than adding more.
     */
    public void addGeofences2() {
        this.getLastKnownLocation(new LocationCallback() {
            @Override
            public void onLocation(Location location) {
                // No location is delivered when the location permission is missing
                if (location == null) {
                    return;
                }
                Geofence geofence = new Geofence.Builder().setRequestId("id")
                        .setCircularRegion(location.getLatitude(), location.getLongitude(), 100)
                        .setExpirationDuration(86400000)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                        .build();
                GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
                builder.addGeofence(geofence);
                GeofencingRequest geofencingRequest = builder.build();
                // getLastKnownLocation accepts coarse permission alone, but geofencing needs fine
                // location. Without it the method returns here without adding a geofence.
                if (ContextCompat.checkSelfPermission(MainApplication.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                LocationServices.getGeofencingClient(MainApplication.this).addGeofences(
                        geofencingRequest,
                        getGeofencePendingIntent()
                ).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        Log.d("#test", "geofence added");

                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("#test", "geofence added failed");
                    }
                });
            }
        });
    }

    /**
     * Uses the same request-code formula as getReminderPendingIntent but with an implicit
     * "eu.soltavia.ALARM" intent and shouldAddNewAlarm set to false. Because the intent differs,
     * it is a separate PendingIntent. It has no fallback for the drug id, so a null or non-numeric
     * id makes parseInt throw NumberFormatException to the caller.
     */
    public void scheduleReminderAlarm(ReminderDO reminderDO, long when) {
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("eu.soltavia.ALARM");

        intent.setPackage(appContext.getPackageName());
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("reminderId", reminderDO.getReminderId());
        intent.putExtra("reminderTime", when);
        intent.putExtra("shouldAddNewAlarm", false);

        PendingIntent operation = PendingIntent.getBroadcast(appContext, (int) (Math.round(reminderDO.getDate()) / 1000 + Integer.parseInt(reminderDO.getDrugId()) +
                (reminderDO.getDosage() != null ? Math.round(reminderDO.getDosage()) : 0)),
                intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        if (canScheduleExactAlarms(alarmManager)) {
            Log.d("alarmTimeSet", new Date(when).toString());
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(when, operation), operation);
        }
    }

    /**
     * A null profile only clears the cache. Otherwise the drug and both counters go into the
     * per-user preferences, which are named by the stored "userId" (an empty name when it is
     * absent), and the profile is saved remotely and then to the local database.
     */
    public void saveProfile(ProfilesDO profile) {
        SharedPreferences prefs = getSharedPreferences("findairPrefs", MODE_PRIVATE);
        if (profile != null) {
            if (profile.getActualDrug() != null)
                getSharedPreferences(prefs.getString("userId", ""), MODE_PRIVATE).edit().putInt("drug", (int) Math.round(profile.getActualDrug())).apply();

            // Each counter keeps the higher of the profile value and the in-memory value. Example:
            // profile state 40 with counterState 45 is saved as 45. When the profile value is null
            // it becomes 0.0 and the in-memory counter is ignored.
            if (profile.getActualState() != null && this.counterState > profile.getActualState()) {
                profile.setActualState((double) this.counterState);
            }

            if (profile.getActualState() == null) {
                profile.setActualState(0.0);
            }

            if (profile.getActualStateSecondary() != null && this.counterStateSecondary > profile.getActualStateSecondary()) {
                profile.setActualStateSecondary((double) this.counterStateSecondary);
            }

            if (profile.getActualStateSecondary() == null) {
                profile.setActualStateSecondary(0.0);
            }

            getSharedPreferences(prefs.getString("userId", ""), MODE_PRIVATE).edit().putLong("counterState", (int) Math.round(profile.getActualState())).apply();
            getSharedPreferences(prefs.getString("userId", ""), MODE_PRIVATE).edit().putLong("counterStateRed", (int) Math.round(profile.getActualStateSecondary())).apply();


            // The FCM token is stored asynchronously by onCreate, so it is copied into the profile
            // only once it has arrived.
            if (this.getSharedPreferences("findairPrefs", MODE_PRIVATE).getString("fcm_token", null) != null) {
                profile.setFcmToken(this.getSharedPreferences("findairPrefs", MODE_PRIVATE).getString("fcm_token", null));
            }

            // A new DataSyncManager is used here rather than the shared instance. Exceptions from
            // the local save after the remote save are swallowed, so a failed local write leaves
            // no trace.
            DataSyncManager dataSyncManager = new DataSyncManager(this);
            dataSyncManager.saveProfile(profile, new DataSyncManager.ProfileSaveCallback() {
                @Override
                public void onProfileSaved(ProfilesDO profile) {
                    try {
                        DatabaseMigrations database = new DatabaseMigrations();
                        database.saveProfile(profile);
                        database.close();
                    } catch (Exception e) {

                    }
                }
            });

        }
        // The cache is updated at once, before the remote save completes, so getProfile returns
        // this profile straight away.
        this.profile = profile;
    }

    public void unbindDataCollecting() {
        Log.d("DATACOLLECTING", "unbinding service");
        unbindService(dataCollectingConnection);
    }

    /**
     * Duplicates are kept. Each removeNotificationId call removes one occurrence.
     */
    public void addNotificationId(Integer notificationTag) {
        activeNotificationIds.add(notificationTag);
    }

    /**
     * Starts the service in the foreground on Android O and later, then binds it. The connection
     * tells the service to stop when idle as soon as it connects.
     */
    public void startDataCollecting() {
        Intent intent = new Intent(this, DataCollectingService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        bindService(intent, dataCollectingConnection, BIND_AUTO_CREATE);
    }

    /**
     * Checks the settings for a high-accuracy and a balanced-power request together. Success
     * reports true and errors other than RESOLUTION_REQUIRED report false. When a resolution is
     * required but a provider is already on, the result is true. When both providers are off, the
     * callback gets false now and may get true later from the receiver below.
     */
    @SuppressLint("MissingPermission")
    public void checkLocationSettings(LocationSettingsCallback callback) {
        LocationRequest mLocationRequestHighAccuracy = new LocationRequest();
        mLocationRequestHighAccuracy.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationRequest mLocationRequestBalancedPowerAccuracy = new LocationRequest();
        mLocationRequestBalancedPowerAccuracy.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequestHighAccuracy)
                .addLocationRequest(mLocationRequestBalancedPowerAccuracy);

        Task<LocationSettingsResponse> settingsResponse = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());
        settingsResponse.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    task.getResult(com.google.android.gms.common.api.ApiException.class);

                    callback.onLocationSettings(true);
                } catch (com.google.android.gms.common.api.ApiException exception) {
                    if (exception.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                        final LocationManager systemService = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
                        if (!(systemService.isProviderEnabled(LocationManager.GPS_PROVIDER) || systemService.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                            // The callback can therefore run twice: false now, and true later once
                            // a provider is switched on.
                            callback.onLocationSettings(false);

                            // Reports success once a location provider gets switched on
                            BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                                        boolean isGpsEnabled = systemService.isProviderEnabled(LocationManager.GPS_PROVIDER);
                                        boolean isNetworkEnabled = systemService.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                                        if (isGpsEnabled || isNetworkEnabled) {
                                            callback.onLocationSettings(true);

                                            // The receiver unregisters itself only after it
                                            // reports success, so it stays registered while
                                            // providers remain off. Each call that reaches this
                                            // path registers one more receiver.
                                            unregisterReceiver(this);
                                        }
                                    }
                                }
                            };

                            IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
                            // Broadcasts with this second action are received but ignored, because
                            // onReceive acts only on PROVIDERS_CHANGED_ACTION.
                            filter.addAction("android.intent.action.PROVIDER_CHANGED");

                            ContextCompat.registerReceiver(MainApplication.this, broadcastReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
                        } else {
                            callback.onLocationSettings(true);
                        }
                    } else {
                        callback.onLocationSettings(false);
                    }
                }
            }
        });
    }

    /**
     * Acts only when the reminder's notification is in activeNotificationIds. Requires a numeric
     * drug id and a non-null dosage, because the id is the decimal concatenation of HHmm, drug id
     * and rounded dosage, parsed back as an int. Example: 08:30, drug "12" and dosage 2.0 give
     * "0830122", which is 830122. A concatenation above Integer.MAX_VALUE is truncated to int.
     */
    public void cancelReminder(ReminderDO passedReminder) {
        // Notification id is built from the reminder's time, drug and dosage
        int id = (int) Long.parseLong(new SimpleDateFormat("HHmm", Locale.getDefault()).format(new Date(Math.round(passedReminder.getDate())))
                + passedReminder.getDrugId() + Math.round(passedReminder.getDosage()));
        // Acting only on an active id means a reminder whose notification is not tracked is left
        // alone, including its one-off alarm.
        if (this.activeNotificationIds.contains(id)) {
            // Casting to Integer selects remove(Object), so the id is removed by value and not
            // treated as a list index.
            this.activeNotificationIds.remove((Integer) id);
            NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.cancel(id);
            Intent intent = new Intent("finish_activity");
            // Both getters create their object lazily, so this may create a ringtone or vibrator
            // only to stop it.
            Ringtone ringtone = ((MainApplication) this.getApplicationContext()).getRingtone();
            Vibrator vibrator = ((MainApplication) this.getApplicationContext()).getVibrator();

            if (ringtone != null) {
                ringtone.stop();
            }

            if (vibrator != null) {
                vibrator.cancel();
            }
            intent.setPackage(this.getPackageName());
            intent.putExtra("reminderId", passedReminder.getReminderId());
            // Asks screens that listen for "finish_activity" to close for this reminderId. The
            // broadcast is limited to this package.
            this.sendBroadcast(intent);

            // Uses the request-code formula of the reminder PendingIntents but targets
            // AlarmFindairOneReceiver. It therefore cancels a one-off alarm that scheduleOneAlarm
            // registered with this number as alarmId. Unlike the notification id, this sum
            // tolerates a null dosage.
            int id2 = (int) (Math.round(passedReminder.getDate()) / 1000 + Integer.parseInt(passedReminder.getDrugId()) +
                    (passedReminder.getDosage() != null ? Math.round(passedReminder.getDosage()) : 0));
            Intent intent2 = new Intent(appContext, AlarmFindairOneReceiver.class);
            intent2.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, id2, intent2, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
    }

    public AppHelper getAppHelper() {
        return appHelper;
    }

    /**
     * Fetches reminders through the shared DataSyncManager and processes them on a new
     * HandlerThread for each call. The DatabaseMigrations instance is opened and closed on that
     * same thread. The action runs on that thread, even when the fetch returned null, and only
     * then does the thread quit.
     */
    public void loadReminders(Action action) {
        DataSyncManager.getInstance(this).fetchReminders(new DataSyncManager.RemindersCallback() {
            @Override
            public void onReminders(PaginatedQueryList<ReminderDO> reminders) {
                HandlerThread handlerThread = new HandlerThread("getRemindersThread");
                handlerThread.start();
                Handler handler = new Handler(handlerThread.getLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (reminders != null) {
                            HashMap<String, String> newNames = new HashMap<>();
                            DatabaseMigrations database = new DatabaseMigrations();
                            for (ReminderDO reminder : reminders) {
                                if (reminder.getDrugId() != null && reminder.getDrugName() != null)
                                    newNames.put(reminder.getDrugId(), reminder.getDrugName());

                                ReminderDO dbReminder = database.findReminder(reminder.getReminderId());
                                if (dbReminder != null) {
                                    // A higher local actualState wins over the fetched one.
                                    // Example: 5 stored locally and 3 fetched keeps 5.
                                    if (reminder.getActualState() != null && dbReminder.getActualState() > reminder.getActualState())
                                        reminder.setActualState(dbReminder.getActualState());
                                }
                                // Fields that are null on a fetched reminder get defaults before
                                // saving: full screen on, not silent, and the current timezone
                                // offset.
                                if (reminder.isFullScreen() == null) reminder.setFullScreen(true);
                                if (reminder.isSilent() == null) reminder.setSilent(false);
                                if (reminder.getTimezone() == null) reminder.setTimezone(AppUtils.getTimeZoneOffset());

                                database.saveReminder(reminder);
                            }
                            // The map is replaced in one assignment after the loop, so readers see
                            // either the old names or the complete new set.
                            drugNames = newNames;
                            database.close();
                        }
                        action.execute();
                        handlerThread.quitSafely();
                    }
                });
            }
        });
    }

    /**
     * Request code 0 and the cached field give one geofence PendingIntent per process. It is
     * mutable on Android 12 and later because geofencing fills its event data into this intent.
     */
    public PendingIntent getGeofencePendingIntent() {
        if (geofencePendingIntent != null) return geofencePendingIntent;
        Intent intent = new Intent(this, GeofenceService.class);
        geofencePendingIntent = PendingIntent.getService(this, 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
        return geofencePendingIntent;
    }

    /**
     * Removes every geofence registered with this PendingIntent, which is the one addGeofences2
     * uses.
     */
    public void removeGeofences2() {
        LocationServices.getGeofencingClient(this).removeGeofences(getGeofencePendingIntent());
    }

    /**
     * Explicit AlarmReceiver broadcast with no action. It shares its request code (date in
     * seconds) with getAlarmPendingIntent, but because the intents differ the two are separate
     * PendingIntents, and registerReceivers cancels both.
     */
    public PendingIntent getReminderBroadcastIntent(ReminderDO reminderDO, long when) {
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("reminderId", reminderDO.getReminderId());
        intent.putExtra("reminderTime", when);
        PendingIntent operation = PendingIntent.getBroadcast(appContext, (int) (Math.round(reminderDO.getDate()) / 1000),
                intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        return operation;
    }

    /**
     * Runs on the thread started by getProfile. It looks for a local profile under the cached
     * identity id, falling back to the stored "userId", and otherwise queries the server, signing
     * in first if needed. Every path hands the resulting profile, possibly null, to the queued
     * callbacks on the main thread.
     */
    public class ProfileLoader implements Runnable {

        @Override
        public void run() {
            Handler mainHandler = new Handler(MainApplication.this.getMainLooper());
            DatabaseMigrations db = new DatabaseMigrations();
            ProfilesDO storedProfile = db.findProfile(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID() == null
                    ? getSharedPreferences("findairPrefs", MODE_PRIVATE).getString("userId", null)
                    : AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
            if (storedProfile != null) {
                // copyFromRealm yields a detached copy, so the cached profile stays usable after
                // db is closed at the end of run and on other threads.
                profile = db.realm.copyFromRealm(storedProfile);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Iterator<ProfileCallback> iterator = pendingProfileCallbacks.listIterator();
                        while (iterator.hasNext()) {
                            ProfileCallback callback = iterator.next();
                            callback.onProfileLoaded(profile);
                            pendingProfileCallbacks.remove(callback);
                        }
                    }
                });
            } else {
                DataSyncManager manager = DataSyncManager.getInstance(MainApplication.this);
                // The remote query runs synchronously on this background thread.
                profile = manager.queryProfile();
                if (profile == null) {
                    signIn(new CompletionListener() {
                        @Override
                        public void onComplete(boolean isSuccess) {
                            if (isSuccess) {
                                profile = DataSyncManager.getInstance(MainApplication.this).queryProfile();
                                if (profile != null) {
                                    try {
                                        // Math.round on a null Double throws NullPointerException.
                                        // If the secondary state is null, counterState is already
                                        // updated but the secondary counter and the preferences
                                        // are not.
                                        counterState = Math.round(profile.getActualState());
                                        counterStateSecondary = Math.round(profile.getActualStateSecondary());
                                        SharedPreferences findairPrefs = getSharedPreferences("findairPrefs", MODE_PRIVATE);
                                        getSharedPreferences(findairPrefs.getString("userId", ""), MODE_PRIVATE)
                                                .edit()
                                                .putLong("counterState", (int) counterState)
                                                .apply();
                                        getSharedPreferences(findairPrefs.getString("userId", ""), MODE_PRIVATE)
                                                .edit()
                                                .putLong("counterStateRed", (int) counterStateSecondary)
                                                .apply();
                                    } catch (NullPointerException e) {
                                        Log.e("MainApplication", e.getMessage());
                                    }

                                    // A new database instance is opened because the outer db is
                                    // closed at the end of run, which may happen before this
                                    // sign-in callback runs.
                                    DatabaseMigrations db = new DatabaseMigrations();
                                    db.saveProfile(profile);
                                    db.close();
                                }
                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        Iterator<ProfileCallback> iterator = pendingProfileCallbacks.iterator();
                                        while (iterator.hasNext()) {
                                            ProfileCallback callback = iterator.next();
                                            callback.onProfileLoaded(profile);
                                            pendingProfileCallbacks.remove(callback);
                                        }
                                    }
                                };
                                mainHandler.post(r);
                            } else {
                                // Sign-in failed, so the callbacks receive the current profile
                                // field, which this path left null.
                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        Iterator<ProfileCallback> iterator = pendingProfileCallbacks.iterator();
                                        while (iterator.hasNext()) {
                                            ProfileCallback callback = iterator.next();
                                            callback.onProfileLoaded(profile);
                                            pendingProfileCallbacks.remove(callback);
                                        }
                                    }
                                };
                                mainHandler.post(r);
                            }
                        }
                    });
                } else {
                    // The fetched profile is stored in the local database before db is closed at
                    // the end of run.
                    db.saveProfile(profile);
                    try {
                        counterState = Math.round(profile.getActualState());
                        counterStateSecondary = Math.round(profile.getActualStateSecondary());
                        SharedPreferences findairPrefs = getSharedPreferences("findairPrefs", MODE_PRIVATE);
                        getSharedPreferences(findairPrefs.getString("userId", ""), MODE_PRIVATE)
                                .edit()
                        .putLong("counterState", (int) counterState)
                        .putLong("counterStateRed", (int) counterStateSecondary)
                        .apply();
                    } catch (NullPointerException e) {
                        Log.e("MainApplication", e.getMessage());
                    }
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            Iterator<ProfileCallback> iterator = pendingProfileCallbacks.iterator();
                            while (iterator.hasNext()) {
                                ProfileCallback callback = iterator.next();
                                callback.onProfileLoaded(profile);
                                pendingProfileCallbacks.remove(callback);
                            }
                        }
                    };
                    mainHandler.post(r);
                }
            }
            db.close();
        }
    }

    /**
     * With neither fine nor coarse permission, the callback gets null synchronously. Otherwise it
     * gets the last known location, a fresh update, or a fallback after a timeout. The Task
     * listeners run on the main thread, so the handler created below and the update callback share
     * the main looper and cannot run at the same time.
     */
    public void getLastKnownLocation(LocationCallback callback) {
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d("findairone", "getLastKnownLocation: Permission Denied");
            callback.onLocation(null);
            return;
        }
        // The failure listener only prints the error. The complete listener still runs afterwards
        // and takes the fallback path.
        fusedLocationClient.getLastLocation().addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        e.printStackTrace();
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<Location>() {
                    @SuppressLint({"MissingPermission"})
                    @Override
                    public void onComplete(Task<Location> task) {
                        SharedPreferences prefs = getSharedPreferences("findairPrefs", MODE_PRIVATE);
                        if (task.isSuccessful() && task.getResult() != null) {
                            SharedPreferences.Editor editor = prefs.edit();
                            // SharedPreferences has no double type, so the raw bits are stored as
                            // a long, which lets the coordinates round-trip exactly.
                            editor.putLong("lat", Double.doubleToLongBits(task.getResult().getLatitude()));
                            editor.putLong("long", Double.doubleToLongBits(task.getResult().getLongitude()));
                            editor.apply();
                            callback.onLocation(task.getResult());
                        } else {
                            // Requests balanced-power updates every 10 s (at fastest 1 s). The
                            // first result stops the updates and cancels the timeout, so the
                            // callback runs once.
                            LocationRequest mLocationRequest = new LocationRequest();
                            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                            mLocationRequest.setFastestInterval(1000);
                            mLocationRequest.setInterval(10000);
                            final Handler handler = new Handler();
                            com.google.android.gms.location.LocationCallback locationCallback = new com.google.android.gms.location.LocationCallback() {
                                @Override
                                public void onLocationResult(LocationResult locationResult) {
                                    super.onLocationResult(locationResult);

                                    // Process the location result
                                    fusedLocationClient.removeLocationUpdates(this);
                                    Location location = locationResult.getLastLocation();
                                    callback.onLocation(location);
                                    handler.removeCallbacksAndMessages(null); // Cancel the delayed task
                                }
                            };
                            fusedLocationClient.requestLocationUpdates(
                                    mLocationRequest,
                                    locationCallback,
                                    getMainLooper()
                            );
                            // The 11,000 ms timeout outlasts one 10 s update interval. If it fires
                            // first, it stops the updates and delivers a fallback.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    fusedLocationClient.removeLocationUpdates(locationCallback); // Stop listening for location updates
                                    // No update arrived in time: fall back to the stored
                                    // location, or to a default one
                                    Location location = new Location(prefs.getLong("lat", 0) == 0 ? "default" : "stored");
                                    double lat = Double.longBitsToDouble(prefs.getLong("lat", 0));
                                    double lon = Double.longBitsToDouble(prefs.getLong("long", 0));
                                    // Each coordinate independently falls back to a fixed value
                                    // when its stored value is 0.
                                    location.setLatitude(lat == 0 ? 50.0 : lat);
                                    location.setLongitude(lon == 0 ? 20.0 : lon);
                                    callback.onLocation(location);
                                }
                            }, 11000); // Delay in milliseconds

                        }
                    }
                });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because the alarm helpers and getContext read this static field.
        appContext = getApplicationContext();
        // Realm.init must run before any Realm instance is opened, which includes every
        // DatabaseMigrations use.
        Realm.init(this);
        initMobileClient();
        createNotificationChannels();

        // Deletes the ZoomTables.data file from the app's files directory once. The "fixed" flag
        // in a separate preferences file stops it from running again.
        SharedPreferences prefs = getSharedPreferences("google_bug_154855417", MODE_PRIVATE);
        if (!prefs.contains("fixed")) {
            File zoomTables = new File(getFilesDir(), "ZoomTables.data");
            zoomTables.delete();
            prefs.edit().putBoolean("fixed", true).apply();
        }
        Intent intent = new Intent(this, MainService.class);

        // The default of true means the service starts here only after startMainService has set
        // "manual" to false.
        if (!getSharedPreferences("findairPrefs", MODE_PRIVATE).getBoolean("manual", true)) {
            DeviceStatusReporter reporter = DeviceStatusReporter.getInstance(this);
            reporter.reportStatus();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Any RuntimeException, including the Android 12 background-start exception, is
                // only printed, and the bind below is still attempted.
                try {
                    startForegroundService(intent);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

            } else {
                startService(intent);
            }
            bindService(intent, mainServiceConnection, BIND_AUTO_CREATE);
        }


        // The AlarmReceiver is registered at runtime as not exported, so it receives broadcasts
        // matching alarmFilter only from this app and the system, for the life of the process.
        ContextCompat.registerReceiver(this, new AlarmReceiver(), IntentFilters.alarmFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        SharedPreferences findairPrefs = getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
        SharedPreferences userPrefs = getSharedPreferences(findairPrefs.getString("userId", ""), Context.MODE_PRIVATE);
        // On the first launch for this per-user file, properlyClosed is marked true so the check
        // below does not report a forced close.
        if (userPrefs.getBoolean("first_boot", true)) {
            userPrefs.edit().putBoolean("first_boot", false).putBoolean("properlyClosed", true).apply();
        }

        // A properlyClosed value of false, left from a previous run, sets showForceClose, resets
        // the flag and records the open time in the per-user preferences. Otherwise showForceClose
        // is cleared.
        if (!userPrefs.getBoolean("properlyClosed", true)) {
            userPrefs.edit().putBoolean("showForceClose", true).putBoolean("properlyClosed", true).putLong("last_time_opened_app", Calendar.getInstance().getTimeInMillis()).apply();
        } else {
            userPrefs.edit().putBoolean("showForceClose", false).apply();
        }
        // The app-wide last_time_opened_app is written only the first time, and later launches
        // leave it unchanged.
        if (!findairPrefs.contains("last_time_opened_app"))
            findairPrefs.edit().putLong("last_time_opened_app", Calendar.getInstance().getTimeInMillis()).apply();

        if (findairPrefs.getBoolean("data_collecting_system", false)) {
            Intent dataCollectingIntent = new Intent(appContext, DataCollectingReceiver.class);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            dataCollectingIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            // The cancel uses the same request code, intent and flags as scheduleDataAlarm, so it
            // matches and removes any pending data alarm before a new one is set.
            alarmManager.cancel(PendingIntent.getBroadcast(appContext, 2554, dataCollectingIntent,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));
            // Next run at the start of the coming hour
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            // Example: at 14:37:22 the minutes and seconds are cleared to 14:00:00 and one hour is
            // added, giving 15:00:00. Milliseconds are not cleared.
            calendar.add(Calendar.HOUR, 1);
            scheduleDataAlarm(calendar.getTimeInMillis(), 2554);
        }

        if (findairPrefs.getBoolean("monitoring_bluetooth", false)) {
            NotificationManager notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
            // Cancels notification 28, stamps both device connection-change times with now, and
            // then shows notification 28 again through BackgroundSync.
            notificationManager.cancel(28);
            findairPrefs.edit().putLong("blueDeviceTimeConnectionChanged", Calendar.getInstance().getTimeInMillis()).apply();
            findairPrefs.edit().putLong("redDeviceTimeConnectionChanged", Calendar.getInstance().getTimeInMillis()).apply();
            BackgroundSync.getInstance(this).showNotification("", "", 28);
        }


        // The in-memory counters start from the per-user preferences, defaulting to 0 when nothing
        // is stored.
        this.counterState = userPrefs.getLong("counterState", 0);
        this.counterStateSecondary = userPrefs.getLong("counterStateRed", 0);

        // When a blue device address is known but its type or variant is missing, the per-user
        // preferences get the PMDI type and BLUE variant labels. The red branch below does the
        // same with RED.
        if (!Prefs.getBlueDeviceAddress(this).isEmpty() && (Prefs.getPrimaryDeviceType(this) == null || Prefs.getPrimaryDeviceVariant(this) == null)) {
            userPrefs.edit().putString("deviceTypePrimary", IntentFilters.InhalerType.PMDI.label)
                    .putString("deviceVariantPrimary", IntentFilters.InhalerColor.BLUE.label).apply();
        }

        if (!Prefs.getRedDeviceAddress(this).isEmpty() && (Prefs.getSecondaryDeviceType(this) == null || Prefs.getSecondaryDeviceVariant(this) == null)) {
            userPrefs.edit().putString("deviceTypeSecondary", IntentFilters.InhalerType.PMDI.label)
                    .putString("deviceVariantSecondary", IntentFilters.InhalerColor.RED.label).apply();
        }


        // The client is built only once per process, and connect is called on every onCreate.
        if (googleApiClient == null) {

            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        googleApiClient.connect();

        // The token arrives asynchronously and is stored only on success. Failures are logged and
        // leave any earlier "fcm_token" in place.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w("findAir", "Fetching FCM registration token failed", task.getException());
                    return;
                }

                String token = task.getResult();
                SharedPreferences.Editor prefs = getSharedPreferences("findairPrefs", MODE_PRIVATE).edit();
                prefs.putString("fcm_token", token);
                prefs.apply();
            }
        });

        // Assigned last, so getAppHelper returns null until onCreate finishes.
        appHelper = AppHelper.getInstance(this);
    }

    /**
     * Android calls onTerminate only in emulated process environments, so on devices this unbind
     * does not run.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        unbindService(mainServiceConnection);
    }
}
