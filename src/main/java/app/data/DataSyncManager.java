/*
 * Moves app records between a local Realm store, reached through DatabaseMigrations, and DynamoDB
 * tables, reached through a DynamoDBMapper. Each public method fills the fields of a new AsyncTask
 * and executes it: doInBackground does the store and network work off the main thread, and
 * onPostExecute passes the outcome to the caller's callback on the main thread. Uploads go through
 * saveWithRetry, and a toSend flag on each item marks what a later sync pass must resend. The
 * build methods assemble puff and timestamps records from forecast, current-condition,
 * air-quality, location and reminder data, tagged with the cached user id or a stored one.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.soltalix.AccuWeatherCurrentCondition;
import com.soltalix.AccuWeatherForecast;
import com.soltalix.AirAndPollen;
import com.soltalix.DailyForecast;
import com.amazonaws.AmazonClientException;
import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedList;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedQueryList;
import com.amazonaws.models.nosql.ConnectionEventDO;
import com.amazonaws.models.nosql.EventDO;
import com.amazonaws.models.nosql.MessageDO;
import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.PuffsDO;
import com.amazonaws.models.nosql.ReminderDO;
import com.amazonaws.models.nosql.TimestampsDO;
import com.amazonaws.services.cognitoidentity.model.NotAuthorizedException;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.valnerex.CurrentAirQuality;

import eu.soltavia.MainApplication;
import eu.soltavia.utils.Action;
import eu.soltavia.utils.AppUtils;
import eu.soltavia.utils.AqiCalculator;
import eu.soltavia.utils.CompletionListener;
import eu.soltavia.utils.ConnectivityUtils;
import eu.soltavia.utils.NetworkUtils;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DataSyncManager {

    /**
     * Receives the first profile matching the cached user id, or null when the device is offline,
     * the query throws or nothing matches.
     */
    public interface ProfileCallback {
        void onProfile(ProfilesDO profile);
    }

    /**
     * Receives the list the events query returned, or null when the query threw before a result
     * was assigned.
     */
    public interface EventsListCallback {
        void onEvents(PaginatedQueryList<EventDO> events);
    }

    /**
     * Receives i / n before event i of n is stored, so four events report 0, 0.25, 0.5 and 0.75;
     * the value never reaches 1, and an empty result reports nothing.
     */
    public interface EventsProgressCallback {
        void onProgress(float progress);
    }

    /**
     * Receives the downloaded puffs list, or null when the query threw before a result was
     * assigned.
     */
    public interface PuffsListCallback {
        void onPuffsList(PaginatedQueryList<PuffsDO> puffs);
    }

    /**
     * Reports download progress for puffs the same way EventsProgressCallback does for events: i /
     * n before puff i of n is stored locally.
     */
    public interface ProgressCallback {
        void onProgress(float progress);
    }

    /**
     * SaveProfileTask passes its own profile field here, so the callback gets the profile object
     * even when no user id was found and nothing was saved.
     */
    public interface ProfileSaveCallback {
        void onProfileSaved(ProfilesDO profile);
    }

    /**
     * Both SavePuffTask and SaveAndReturnPuffTask pass the puff they were given, with its toSend
     * flag showing whether the upload succeeded.
     */
    public interface PuffCallback {
        void onPuff(PuffsDO puff);
    }

    /**
     * Receives the puffs whose manualAdd attribute matched 0; the list is empty, not null, when
     * the query fails.
     */
    public interface ManualPuffsCallback {
        void onComplete(ArrayList<PuffsDO> manualPuffs);

    }

    /**
     * Only DeletePuffsTask uses this; the callback runs from FetchManualPuffsTask.onPostExecute
     * once the query has finished.
     */
    private void fetchManualPuffs(ManualPuffsCallback callback) {
        FetchManualPuffsTask task = new FetchManualPuffsTask();
        task.callback = callback;
        task.execute();

    }

    public interface TimestampsCallback {
        void onTimestamps(TimestampsDO timestamps);
    }

    /**
     * Receives the reminders query result, or null when the query threw.
     */
    public interface RemindersCallback {
        void onReminders(PaginatedQueryList<ReminderDO> reminders);
    }

    /**
     * Receives null in three cases: offline, no user id from either source, or a failed query.
     */
    public interface MessagesCallback {
        void onMessages(PaginatedQueryList<MessageDO> messages);
    }

    /**
     * Receives null when no user id could be found, because doInBackground then returns before
     * saving.
     */
    public interface MessageCallback {
        void onMessage(MessageDO message);
    }

    public interface ConnectionEventCallback {
        void onConnectionEvent(ConnectionEventDO connectionEvent);
    }

    /**
     * SaveEventTask passes null when no user id was found; SaveEventWithoutUserTask always passes
     * the event it was given.
     */
    public interface EventCallback {
        void onEvent(EventDO event);
    }

    /**
     * Uploads every reminder getUnsentReminders returns, all inside one Realm transaction so the
     * toSend and userId changes are written together. The loop walks from the last index down, so
     * if clearing the flag drops an entry from the results, the entries not yet visited keep their
     * indexes.
     */
    class SyncRemindersTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // DatabaseMigrations holds the Realm that the results belong to; its realm field is
            // used directly so the writes below happen in the same instance.
            DatabaseMigrations databaseMigrations = new DatabaseMigrations();
            RealmResults<ReminderDO> reminders;
            reminders = databaseMigrations.getUnsentReminders();
            Realm realm = databaseMigrations.realm;
            realm.beginTransaction();
            int sizeReminders = reminders.size();
            Log.d("AMAZON", "Size Reminders: " + reminders.size());

            for (int i = sizeReminders - 1; i >= 0; i--) {
                ReminderDO reminderDO = reminders.get(i);
                // Unlike the other sync passes, every reminder gets its user id overwritten, first
                // from the identity manager's cached id and otherwise from the id kept in the
                // app's private shared preferences.
                if (AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID()!=null){
                    reminderDO.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
                } else {
                    SharedPreferences prefs = app.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
                    reminderDO.setUserId(prefs.getString("userId", null));
                }
                // With no id from either source the pass stops here, and reminders not yet reached
                // keep their current flags for a later pass.
                if (reminderDO.getUserId() == null) {
                    realm.close();
                    databaseMigrations.close();
                    return null;
                }

                try {
                    // saveWithRetry receives the copy taken from databaseMigrations, while the toSend flag
                    // is set on the object read from the results.
                    ReminderDO reminderCopy = databaseMigrations.copyFromRealm(reminderDO);
                    // saveWithRetry rethrows when the first save fails, so the line clearing
                    // toSend is reached only after a successful upload.
                    saveWithRetry(reminderCopy);
                    reminderDO.setToSend(false);
                } catch (NotAuthorizedException e) {
                    Log.d("AMAZON", e.getMessage());
                    reminderDO.setToSend(true);
                } catch (AmazonClientException e) {
                    reminderDO.setToSend(true);
                }
            }
            // The commit writes all flag changes and assigned user ids at once; an exception
            // escaping the loop would leave none of them written.
            realm.commitTransaction();
            realm.close();
            databaseMigrations.close();
            return null;
        }
    }

    /**
     * Uploads every record findAllEvents returns, reusing the record's own user id and filling it
     * only when missing; records are processed from the last index down inside a single
     * transaction.
     */
    class SyncTimestampsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            DatabaseMigrations databaseMigrations = new DatabaseMigrations();
            RealmResults<TimestampsDO> timestamps;
            timestamps = databaseMigrations.findAllEvents();
            Realm realm = databaseMigrations.realm;
            realm.beginTransaction();
            int sizeTimestamps = timestamps.size();
            Log.d("AMAZON", "Size Timestamps: " + timestamps.size());

            for (int i = sizeTimestamps - 1; i >= 0; i--) {
                TimestampsDO timestampsDO = timestamps.get(i);
                // Only records without a user id get one, so records saved under an earlier id
                // keep it.
                if (timestampsDO.getUserId() == null) {
                    if (AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID()!=null){
                        timestampsDO.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
                    } else {
                        SharedPreferences prefs = app.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
                        timestampsDO.setUserId(prefs.getString("userId", null));
                    }
                }
                // The transaction is committed before leaving, so user ids and flags set on
                // records already processed are kept.
                if (timestampsDO.getUserId() == null) {
                    realm.commitTransaction();
                    realm.close();
                    databaseMigrations.close();
                    return null;
                }

                try {
                    // saveWithRetry receives the object returned here, while the flag below is set on the
                    // object still held by the results.
                    TimestampsDO timestampsCopy = realm.copyFromRealm(timestampsDO);
                    // A failed upload throws out of saveWithRetry, so toSend goes back to true in
                    // the catch clauses instead of being cleared.
                    saveWithRetry(timestampsCopy);
                    timestampsDO.setToSend(false);
                } catch (NotAuthorizedException e) {
                    Log.d("AMAZON", e.getMessage());
                    timestampsDO.setToSend(true);
                } catch (AmazonClientException e) {
                    timestampsDO.setToSend(true);
                }
            }
            realm.commitTransaction();
            databaseMigrations.close();
            return null;
        }
    }

    /**
     * Uploads the puffs findPuffsToSend returns, from the last index down, inside one transaction
     * committed at the end or on an early exit.
     */
    class SyncPuffsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            DatabaseMigrations databaseMigrations = new DatabaseMigrations();
            RealmResults<PuffsDO> puffsDO;
            puffsDO = databaseMigrations.findPuffsToSend();
            Realm realm = databaseMigrations.realm;
            realm.beginTransaction();
            int sizePuffs = puffsDO.size();
            Log.d("AMAZON", "Size: " + puffsDO.size());

            for (int i = sizePuffs - 1; i >= 0; i--) {
                PuffsDO puff = puffsDO.get(i);
                // Logs the current index together with the results size, which shows whether the
                // results shrink as flags are cleared.
                Log.d("AMAZON", "id " + i + " size: " + puffsDO.size());
                if (puff.getUserId() == null) {
                    if (AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID()!=null){
                        puff.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
                    } else {
                        SharedPreferences prefs = app.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
                        puff.setUserId(prefs.getString("userId", null));
                    }
                }

                // A missing puffId is filled with a random UUID inside the transaction, so the id
                // is stored locally even if the upload fails, and a later pass sends the same id.
                if (puff.getPuffId()==null)
                    puff.setPuffId(UUID.randomUUID().toString());
                // This check comes after the puffId step, so the commit below still stores the new
                // ids of puffs processed so far.
                if (puff.getUserId() == null) {
                    Log.d("AMAZON", "UserId = null");
                    realm.commitTransaction();
                    realm.close();
                    databaseMigrations.close();
                    return null;
                }

                try {
                    // copyFromRealm returns an unmanaged copy, which the mapper can read off the
                    // Realm transaction; the managed puff stays in the results so its flag change
                    // is written at commit.
                    PuffsDO puffCopy = realm.copyFromRealm(puff);
                    saveWithRetry(puffCopy);
                    puff.setToSend(false);
                } catch (NotAuthorizedException e) {
                    // The suffixes 1 and 2 in the log tell which catch clause handled the failure.
                    Log.d("AMAZON", e.getMessage() + "     1");
                    puff.setToSend(true);
                } catch (AmazonClientException e) {
                    Log.d("AMAZON", e.getMessage() + "     2");
                    puff.setToSend(true);
                }

            }
            realm.commitTransaction();
            databaseMigrations.close();
            return null;
        }
    }

    /**
     * Uploads connection events from getUnsentConnectionEvents in the same way as the timestamps
     * pass: fill a missing user id, stop when none is found, and keep the toSend flag set for any
     * failed upload.
     */
    class SyncConnectionEventsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            DatabaseMigrations databaseMigrations = new DatabaseMigrations();
            RealmResults<ConnectionEventDO> connectionEventDOS;
            connectionEventDOS = databaseMigrations.getUnsentConnectionEvents();
            Realm realm = databaseMigrations.realm;
            realm.beginTransaction();
            int sizeEvents = connectionEventDOS.size();
            // The log label reads Timestamps although the count is of connection events.
            Log.d("AMAZON", "Size Timestamps: " + connectionEventDOS.size());


            for (int i = sizeEvents - 1; i >= 0; i--) {
                ConnectionEventDO connectionEventDO = connectionEventDOS.get(i);
                if (connectionEventDO.getUserId() == null) {
                    if (AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID()!=null){
                        connectionEventDO.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
                    } else {
                        SharedPreferences prefs = app.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
                        connectionEventDO.setUserId(prefs.getString("userId", null));
                    }
                }
                if (connectionEventDO.getUserId() == null) {
                    realm.commitTransaction();
                    realm.close();
                    databaseMigrations.close();
                    return null;
                }

                try {
                    // The upload uses an unmanaged copy while the flag is written on the managed
                    // object, which the commit below stores.
                    ConnectionEventDO eventCopy = realm.copyFromRealm(connectionEventDO);
                    saveWithRetry(eventCopy);
                    connectionEventDO.setToSend(false);
                } catch (NotAuthorizedException e) {
                    Log.d("AMAZON", e.getMessage());
                    connectionEventDO.setToSend(true);
                } catch (AmazonClientException e) {
                    connectionEventDO.setToSend(true);
                }

            }
            realm.commitTransaction();
            databaseMigrations.close();
            return null;
        }
    }

    /**
     * Queries the messages table with the resolved user id as the hash key and returns the list,
     * or null when there is no id or the query throws.
     */
    class FetchMessagesTask extends AsyncTask<Void, Void, PaginatedQueryList<MessageDO>> {

        MessagesCallback callback;

        @Override
        protected PaginatedQueryList<MessageDO> doInBackground(Void... voids) {
            MessageDO messageDO = new MessageDO();
            messageDO.setUserId("all");
            if (AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID()!=null){
                messageDO.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
            } else {
                SharedPreferences prefs = app.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
                messageDO.setUserId(prefs.getString("userId", null));
            }
            if (messageDO.getUserId() == null)
                return null;

            // The read is eventually consistent, and the returned list loads further pages lazily,
            // so reading it later may call the service again.
            final DynamoDBQueryExpression<MessageDO> queryExpression = new DynamoDBQueryExpression<MessageDO>()
                    .withHashKeyValues(messageDO).withConsistentRead(false);

            try {
                return mapper.query(MessageDO.class, queryExpression);
            } catch (Exception e) {
                Log.d("AppLog", "doInBackground: ");
                return null;
            }
        }

        @Override
        protected void onPostExecute(PaginatedQueryList<MessageDO> messageDOS) {
            super.onPostExecute(messageDOS);
            callback.onMessages(messageDOS);
        }
    }

    /**
     * Soft-deletes the user's manual puffs in the cloud: the puffs are saved again with deleted
     * set to TRUE rather than removed. doInBackground only starts the fetch; the deleting happens
     * in deleteAll once the fetched list arrives.
     */
    class DeletePuffsTask extends AsyncTask<Void, Float, Void> {

        Action action;

        @Override
        protected Void doInBackground(Void... voids) {
            // The method reference hands deleteAll to FetchManualPuffsTask, which calls it from
            // its onPostExecute with the fetched list.
            fetchManualPuffs(this::deleteAll);
            return null;
        }
        /**
         * Each puff is saved on its own new thread, so saves run in parallel and their order is
         * not fixed.
         */
        private void deleteAll(ArrayList<PuffsDO> list) {
            for (PuffsDO puffsDO : list) {
                puffsDO.setDeleted(Boolean.TRUE);

                try {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Errors from the save on this thread are only printed; the caller
                                // learns nothing about them.
                                mapper.save(puffsDO);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } catch (AmazonClientException exception) {
                    app.signIn(new CompletionListener() {
                        @Override
                        public void onComplete(boolean signedIn) {
                            if (signedIn) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            mapper.save(puffsDO);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            } else
                                throw exception;

                        }
                    });
                }

            }
            // The action runs right after the save threads are started, not after they finish, so
            // it can run while saves are still in progress.
            action.execute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

        }
    }

    /**
     * Loads the signed-in user's profile in the background and hands it to listener on the main
     * thread.
     */
    class FetchProfileTask extends AsyncTask<Void, Void, ProfilesDO> {

        public ProfileCallback listener;

        protected ProfilesDO doInBackground(Void... voids) {
            return queryProfileResult();
        }

        /**
         * Repeats queryProfile: eventually consistent query on the cached user id, errors logged,
         * first match or null returned.
         */
        public ProfilesDO queryProfileResult() {
            final ProfilesDO profilePartitionKeyValue = new ProfilesDO();
            profilePartitionKeyValue.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());

            final DynamoDBQueryExpression<ProfilesDO> queryExpression = new DynamoDBQueryExpression<ProfilesDO>()
                    .withHashKeyValues(profilePartitionKeyValue).withConsistentRead(false);

            PaginatedList<ProfilesDO> queryList = null;
            try {
                queryList = mapper.query(ProfilesDO.class, queryExpression);
            } catch (Exception e) {
                Log.e(app.getPackageName(), "error: " + e.getMessage());
            }

            if (queryList != null) {
                // Only the first item of the query is used; any further matches are ignored.
                Iterator<ProfilesDO> iterator = queryList.iterator();
                if (iterator.hasNext()) {
                    return iterator.next();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(ProfilesDO profilesDO) {
            super.onPostExecute(profilesDO);
            // A profile without a dust value gets 0.0 before the listener sees it, so listeners
            // can read dust without a null check; a null profile is passed on unchanged.
            if (profilesDO != null)
                if (profilesDO.getDust() == null)
                    profilesDO.setDust(0.0);
            listener.onProfile(profilesDO);
        }
    }

    /**
     * Taken once in the constructor and shared by all tasks that use this field; three fetch tasks
     * ask the client for their own mapper instead.
     */
    private DynamoDBMapper mapper;

    /**
     * Supplies shared preferences, sign-in, last known location, the application context and the
     * package name used as the log tag.
     */
    private MainApplication app;

    /**
     * Created lazily by getInstance without locking, so two threads calling it at once could each
     * build an instance.
     */
    private static DataSyncManager instance;

    /**
     * The app argument only matters on the first call; later calls return the existing instance
     * and ignore it.
     */
    public static DataSyncManager getInstance(MainApplication app) {
        if (instance == null)
            instance = new DataSyncManager(app);
        return instance;
    }

    public DataSyncManager(MainApplication app) {
        this.app = app;
        mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
    }

    // Synchronous lookup of the signed-in user's profile; returns the first match or null
    public ProfilesDO queryProfile() {
        final ProfilesDO profilePartitionKeyValue = new ProfilesDO();
        profilePartitionKeyValue.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());

        final DynamoDBQueryExpression<ProfilesDO> queryExpression = new DynamoDBQueryExpression<ProfilesDO>()
                .withHashKeyValues(profilePartitionKeyValue).withConsistentRead(false);

        PaginatedList<ProfilesDO> queryList;
        try {
            // The query runs on the calling thread; Android rejects network calls on the main
            // thread, so call this from a background thread.
            queryList = mapper.query(ProfilesDO.class, queryExpression);
        } catch (Exception e) {
            Log.e(app.getPackageName(), "error: " + e.getMessage());
            queryList = null;
        }

        if (queryList != null) {
            Iterator<ProfilesDO> iterator = queryList.iterator();
            if (iterator.hasNext()) {
                return iterator.next();
            }
        }
        return null;
    }


    /**
     * Queries reminders by the cached user id and returns the list, or null when the query throws.
     */
    class FetchRemindersTask extends AsyncTask<Void, Void, PaginatedQueryList<ReminderDO>> {

        RemindersCallback callback;

        @Override
        protected PaginatedQueryList<ReminderDO> doInBackground(Void... voids) {
            ReminderDO reminderKey = new ReminderDO();
            // The removed flag is set on the key object too, but withHashKeyValues keys the query
            // on the hash key attribute.
            reminderKey.setRemoved(false);
            reminderKey.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
            final DynamoDBQueryExpression<ReminderDO> queryExpression = new DynamoDBQueryExpression<ReminderDO>()
                    .withHashKeyValues(reminderKey).withConsistentRead(false);

            PaginatedQueryList<ReminderDO> queryList;
            try {
                queryList = mapper.query(ReminderDO.class, queryExpression);
            } catch (Exception e) {
                Log.e(app.getPackageName(), "error: " + e.getMessage());
                queryList = null;
            }
            // Both branches give the same value, since queryList is already null after a failure.
            if (queryList != null) {
                return queryList;
            }
            return null;
        }

        @Override
        protected void onPostExecute(PaginatedQueryList<ReminderDO> reminderDOS) {
            super.onPostExecute(reminderDOS);
            callback.onReminders(reminderDOS);
        }
    }

    /**
     * No connectivity check is made here, unlike fetchMessages and fetchProfile; offline, the
     * query fails and the callback gets null.
     */
    public void fetchReminders(RemindersCallback callback) {
        FetchRemindersTask task = new FetchRemindersTask();
        task.callback = callback;
        task.execute();
    }


    /**
     * Offline, the callback runs at once on the calling thread before this method returns; online,
     * it runs later on the main thread.
     */
    public void fetchMessages(Context context, MessagesCallback callback) {
        if (ConnectivityUtils.isOnline(context)) {
            FetchMessagesTask messagesTask = new FetchMessagesTask();
            messagesTask.callback = callback;
            messagesTask.execute();
        } else {
            callback.onMessages(null);
        }
    }

    /**
     * Uploads one timestamps record; a record without a user id is flagged and returned without
     * any upload so a later sync pass can send it.
     */
    class SaveTimestampsTask extends AsyncTask<Void, Void, TimestampsDO> {

        TimestampsDO timestamps;
        TimestampsCallback callback;

        @Override
        protected TimestampsDO doInBackground(Void... voids) {

            if (timestamps.getUserId()==null){
                timestamps.setToSend(true);
                return timestamps;
            }
            try {
                // toSend is cleared before saving, so the uploaded item carries false; if the save
                // throws, the local object is flagged again.
                timestamps.setToSend(false);
                saveWithRetry(timestamps);
            } catch (AmazonClientException exception) {
                timestamps.setToSend(true);
            }

            return timestamps;
        }

        @Override
        protected void onPostExecute(TimestampsDO timestampsDO) {
            super.onPostExecute(timestampsDO);
            // The callback receives the task's own field, which is the same object doInBackground
            // returned.
            callback.onTimestamps(timestamps);
        }
    }

    /**
     * Same flow as SaveTimestampsTask for a single puff: no user id means flag and skip, otherwise
     * clear the flag, upload, and flag again on failure.
     */
    class SavePuffTask extends AsyncTask<Void, Void, PuffsDO> {

        PuffsDO puff;
        PuffCallback callback;

        @Override
        protected PuffsDO doInBackground(Void... voids) {
            if (puff.getUserId()==null){
                puff.setToSend(true);
                return puff;
            }
            try {
                puff.setToSend(false);
                saveWithRetry(puff);
            } catch (AmazonClientException exception) {
                puff.setToSend(true);
            }

            return puff;
        }

        @Override
        protected void onPostExecute(PuffsDO puffsDO) {
            super.onPostExecute(puffsDO);
            callback.onPuff(puff);
        }
    }

    // Saves the item; on failure signs in again and retries on a background thread
    private <T> void saveWithRetry(T object) throws AmazonClientException {
        // After a failed first save, sign-in and a retry are started and the caught exception is
        // then thrown to the caller, so callers keep the item flagged for a later pass.
        try {
            // A successful save returns normally, which is what lets callers clear their toSend
            // flags.
            mapper.save(object);
        } catch (AmazonClientException exception) {
            // Sign-in runs asynchronously; its listener starts the retry, while this method goes
            // on to rethrow without waiting.
            app.signIn(new CompletionListener() {
                @Override
                public void onComplete(boolean signedIn) {
                    if (signedIn) {
                        // The retry runs on a new thread and its result is not reported back; a
                        // failure there is only printed.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mapper.save(object);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    } else
                        throw exception;

                }
            });
            throw exception;
        }
    }

    /**
     * Fetches the user's puffs whose manualAdd attribute equals 0 and collects them into the puffs
     * list handed to the callback.
     */
    class FetchManualPuffsTask extends AsyncTask<Void, Float, PaginatedQueryList<PuffsDO>> {

        ManualPuffsCallback callback;


        ArrayList<PuffsDO> puffs = new ArrayList<>();

        @Override
        protected PaginatedQueryList<PuffsDO> doInBackground(Void... voids) {
            final DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
            PaginatedQueryList<PuffsDO> result = null;
            final PuffsDO puffsDO = new PuffsDO();
            puffsDO.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());

            Map<String, AttributeValue> eav = new HashMap<String, AttributeValue>();
            // The placeholder :val2 holds the number 0, so the filter matches items whose
            // manualAdd attribute is stored as the number 0.
            eav.put(":val2", new AttributeValue().withN("0"));

            Map<String, String> eav2 = new HashMap<String, String>();
            eav2.put("#manualAdd", "manualAdd");

            // The filter is applied after the items for the hash key are read, so every page of
            // the user's puffs is still fetched.
            DynamoDBQueryExpression<PuffsDO> queryExpression = new DynamoDBQueryExpression<PuffsDO>()
                    .withHashKeyValues(puffsDO).withFilterExpression("#manualAdd = :val2")
                    .withExpressionAttributeValues(eav).withExpressionAttributeNames(eav2)
                    .withConsistentRead(false);

            try {
                result = mapper.query(PuffsDO.class, queryExpression);
                // Copying by index makes the lazy list load all its pages here, on the background
                // thread, instead of later on the main thread.
                for (int i = 0; i < result.size(); i++) {
                    PuffsDO puff = result.get(i);
                    puffs.add(puff);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(PaginatedQueryList<PuffsDO> puffsDOS) {
            super.onPostExecute(puffsDOS);
            // The collected list is passed rather than the query result, so a failed query reaches
            // the callback as an empty list.
            callback.onComplete(puffs);

        }


    }

    /**
     * Downloads all events for the cached user id and stores each one locally through upsertEvent,
     * reporting progress as it goes.
     */
    class FetchEventsTask extends AsyncTask<Void, Float, PaginatedQueryList<EventDO>> {

        EventsListCallback callback;
        EventsProgressCallback progressCallback;

        @Override
        protected PaginatedQueryList<EventDO> doInBackground(Void... voids) {
            DatabaseMigrations databaseMigrations = new DatabaseMigrations();
            final DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
            PaginatedQueryList<EventDO> result = null;
            final EventDO eventDO = new EventDO();
            eventDO.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());


            DynamoDBQueryExpression<EventDO> queryExpression = new DynamoDBQueryExpression<EventDO>()
                    .withHashKeyValues(eventDO).withConsistentRead(false);

            try {
                result = mapper.query(EventDO.class, queryExpression);
                for (int i = 0; i < result.size(); i++) {
                    // Progress is published before event i is stored; with 5 events the values are
                    // 0, 0.2, 0.4, 0.6 and 0.8.
                    publishProgress((float) i / (float) result.size());
                    EventDO event = result.get(i);
                    databaseMigrations.upsertEvent(event);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Closed after the loop whether or not the query succeeded.
            databaseMigrations.close();

            return result;
        }

        @Override
        protected void onPostExecute(PaginatedQueryList<EventDO> eventDOS) {
            super.onPostExecute(eventDOS);
            callback.onEvents(eventDOS);

        }

        @Override
        protected void onProgressUpdate(Float... values) {
            super.onProgressUpdate(values);
            // Only the first value is forwarded, since each publishProgress call passes one value.
            progressCallback.onProgress(values[0]);
        }
    }

    /**
     * Downloads the user's puffs dated no later than the earliest local puff, or no later than now
     * when none is stored, and stores each one that savePuffIfNew accepts.
     */
    class SyncPuffsFromCloudTask extends AsyncTask<Void, Float, PaginatedQueryList<PuffsDO>> {

        PuffsListCallback callback;
        ProgressCallback progressCallback;


        @Override
        protected PaginatedQueryList<PuffsDO> doInBackground(Void... voids) {
            DatabaseMigrations databaseMigrations = new DatabaseMigrations();
            final DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
            PaginatedQueryList<PuffsDO> result = null;
            final PuffsDO puffsDO = new PuffsDO();
            // Sorting by _date ascending puts the earliest local puff at index 0.
            RealmResults<PuffsDO> puffs = databaseMigrations.getAllPuffs().sort("_date", Sort.ASCENDING);
            long startDate = new Date().getTime();
            if (puffs.size() != 0)
                startDate = Math.round(puffs.get(0).getDate());
            puffsDO.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());


            final Map<String, AttributeValue> eav = new HashMap<String, AttributeValue>();
            // With a bound of 5000, a cloud puff dated 5000 matches because the filter uses <=, so
            // the earliest local puff itself comes back too.
            eav.put(":val1", new AttributeValue().withN(String.valueOf(startDate)));

            Map<String, String> eav2 = new HashMap<String, String>();
            // date is a DynamoDB reserved word, so the filter refers to it through the #date
            // placeholder.
            eav2.put("#date", "date");

            DynamoDBQueryExpression<PuffsDO> queryExpression = new DynamoDBQueryExpression<PuffsDO>()
                    .withHashKeyValues(puffsDO).withFilterExpression("#date <= :val1")
                    .withExpressionAttributeValues(eav).withExpressionAttributeNames(eav2)
                    .withConsistentRead(false);

            try {
                result = mapper.query(PuffsDO.class, queryExpression);
                for (int i = 0; i < result.size(); i++) {
                    publishProgress((float) i / (float) result.size());
                    PuffsDO puff = result.get(i);
                    // Downloaded puffs are marked as already sent before being stored, so the
                    // local copy is not flagged for upload.
                    puff.setToSend(false);
                    databaseMigrations.savePuffIfNew(puff);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            databaseMigrations.close();

            return result;
        }

        @Override
        protected void onPostExecute(PaginatedQueryList<PuffsDO> puffsDOS) {
            super.onPostExecute(puffsDOS);
            callback.onPuffsList(puffsDOS);

        }

        @Override
        protected void onProgressUpdate(Float... values) {
            super.onProgressUpdate(values);
            progressCallback.onProgress(values[0]);
        }
    }

    /**
     * Each call starts a new task; AsyncTask.execute runs tasks one after another on a single
     * background thread, so this can wait behind other pending tasks.
     */
    public void fetchEvents(EventsListCallback callback, EventsProgressCallback progressCallback) {
        FetchEventsTask task = new FetchEventsTask();
        task.callback = callback;
        task.progressCallback = progressCallback;
        task.execute();
    }


    /**
     * The callback gets the downloaded list; the local store is updated before the callback runs.
     */
    public void fetchPuffsFromCloud(PuffsListCallback callback, ProgressCallback progressCallback) {
        SyncPuffsFromCloudTask task = new SyncPuffsFromCloudTask();
        task.callback = callback;
        task.progressCallback = progressCallback;
        task.execute();
    }

    /**
     * Resolves the user id, uploads the profile and hands it back; save errors are logged and the
     * profile is still returned.
     */
    class SaveProfileTask extends AsyncTask<Void, Void, ProfilesDO> {

        ProfilesDO profile;
        ProfileSaveCallback callback;

        @Override
        protected ProfilesDO doInBackground(Void... voids) {

            if (AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID()!=null){
                profile.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
            } else {
                SharedPreferences prefs = app.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
                profile.setUserId(prefs.getString("userId", null));
            }
            // Without a user id, doInBackground returns null, but onPostExecute still passes the
            // profile field to the callback.
            if (profile.getUserId() == null)
                return null;
            try {
                saveWithRetry(profile);
            } catch (AmazonClientException exception) {
                Log.e(app.getPackageName(), "Failed saving item : " + exception.getMessage(), exception);
            }

            return profile;
        }

        @Override
        protected void onPostExecute(ProfilesDO profilesDO) {
            super.onPostExecute(profilesDO);
            callback.onProfileSaved(profile);
        }
    }

    /**
     * Uploads the puff exactly as given, with no user id lookup and no change to its toSend flag.
     */
    class SaveAndReturnPuffTask extends AsyncTask<Void, Void, PuffsDO> {

        PuffsDO puff;
        PuffCallback callback;

        @Override
        protected PuffsDO doInBackground(Void... voids) {
            try {
                saveWithRetry(puff);
            } catch (RuntimeException exception) {
                Log.e(app.getPackageName(), "Failed saving item : " + exception.getMessage(), exception);
            }

            return puff;
        }

        @Override
        protected void onPostExecute(PuffsDO puffsDO) {
            super.onPostExecute(puffsDO);
            callback.onPuff(puff);
        }
    }

    /**
     * Uploads the event unchanged, leaving its user id, event id and toSend flag as the caller set
     * them.
     */
    class SaveEventWithoutUserTask extends AsyncTask<Void, Void, EventDO> {

        EventDO event;
        EventCallback callback;

        @Override
        protected EventDO doInBackground(Void... voids) {

            try {
                saveWithRetry(event);
            } catch (AmazonClientException exception) {
                Log.e(app.getPackageName(), "Failed saving item : " + exception.getMessage(), exception);
            }

            return event;
        }

        @Override
        protected void onPostExecute(EventDO eventDO) {
            super.onPostExecute(event);
            callback.onEvent(event);
        }
    }

    /**
     * Resolves the user id, fills the sender only when it is missing, gives the message a new id
     * and uploads it.
     */
    class SaveMessageTask extends AsyncTask<Void, Void, MessageDO> {

        MessageDO message;
        MessageCallback callback;

        @Override
        protected MessageDO doInBackground(Void... voids) {
            if (AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID()!=null){
                message.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
                // An existing sender is kept, so a message saved for the user can name someone
                // else as its sender.
                if (message.getSender() == null)
                    message.setSender(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
            } else {
                SharedPreferences prefs = app.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
                message.setUserId(prefs.getString("userId", null));
                if (message.getSender() == null)
                    message.setSender(prefs.getString("userId", null));
            }
            if (message.getUserId() == null)
                return null;
            try {
                // Every call assigns a fresh random msgId, so saving the same object twice creates
                // two items.
                message.setMsgId(UUID.randomUUID().toString());
                saveWithRetry(message);
            } catch (AmazonClientException exception) {
                Log.e(app.getPackageName(), "Failed saving item : " + exception.getMessage(), exception);
            }

            return message;
        }

        @Override
        protected void onPostExecute(MessageDO messageDO) {
            super.onPostExecute(messageDO);
            callback.onMessage(messageDO);
        }
    }

    /**
     * Resolves the user id and uploads the connection event, returning null when no id is found.
     */
    class SaveConnectionEventTask extends AsyncTask<Void, Void, ConnectionEventDO> {

        ConnectionEventDO connectionEvent;
        ConnectionEventCallback callback;

        @Override
        protected ConnectionEventDO doInBackground(Void... voids) {
            if (AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID()!=null){
                connectionEvent.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
            } else {
                SharedPreferences prefs = app.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
                connectionEvent.setUserId(prefs.getString("userId", null));
            }
            if (connectionEvent.getUserId() == null)
                return null;
            try {
                // This is set before saving, so the uploaded item carries toSend = true. The local
                // object is cleared only after saveWithRetry returns.
                connectionEvent.setToSend(true);
                saveWithRetry(connectionEvent);
                connectionEvent.setToSend(false);

            } catch (AmazonClientException exception) {
                // After a failed upload the event stays flagged, so the connection events sync
                // pass picks it up again.
                connectionEvent.setToSend(true);
                Log.e(app.getPackageName(), "Failed saving item : " + exception.getMessage(), exception);
            }

            return connectionEvent;
        }

        @Override
        protected void onPostExecute(ConnectionEventDO connectionEventDO) {
            super.onPostExecute(connectionEventDO);
            callback.onConnectionEvent(connectionEventDO);
        }
    }

    /**
     * Resolves the user id, gives the event a new random eventId and uploads it, keeping toSend
     * set if the save throws.
     */
    class SaveEventTask extends AsyncTask<Void, Void, EventDO> {

        EventDO event;
        EventCallback callback;

        @Override
        protected EventDO doInBackground(Void... voids) {
            if (AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID()!=null){
                event.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
            } else {
                SharedPreferences prefs = app.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
                event.setUserId(prefs.getString("userId", null));
            }
            if (event.getUserId() == null)
                return null;
            try {
                // As in SaveConnectionEventTask, the flag is set before the upload, so the stored
                // item carries toSend = true.
                event.setToSend(true);
                event.setEventId(UUID.randomUUID().toString());
                saveWithRetry(event);
                event.setToSend(false);

            } catch (AmazonClientException exception) {
                event.setToSend(true);
                Log.e(app.getPackageName(), "Failed saving item : " + exception.getMessage(), exception);
            }

            return event;
        }

        @Override
        protected void onPostExecute(EventDO eventDO) {
            super.onPostExecute(eventDO);
            callback.onEvent(eventDO);
        }
    }

    /**
     * The action is called on the main thread once the manual puffs have been fetched and their
     * saves started.
     */
    public void deletePuffs(Action action) {
        DeletePuffsTask task = new DeletePuffsTask();
        task.action = action;
        task.execute();
    }

    /**
     * Offline, the listener gets null at once on the calling thread; online, it gets the profile
     * later on the main thread.
     */
    public void fetchProfile(Context context, ProfileCallback listener) {
        if (ConnectivityUtils.isOnline(context)) {
            FetchProfileTask listProfilesTask = new FetchProfileTask();
            listProfilesTask.listener = listener;
            listProfilesTask.execute();
        } else {
            listener.onProfile(null);
        }
    }

    /**
     * Each sync method starts a new pass; passes run one after another on AsyncTask's serial
     * background thread.
     */
    public void syncReminders() {
        new SyncRemindersTask().execute();
    }

    public void syncTimestamps() {
        new SyncTimestampsTask().execute();
    }

    public void syncConnectionEvents() {
        new SyncConnectionEventsTask().execute();
    }

    public void syncPuffs() {
        new SyncPuffsTask().execute();
    }

    /**
     * The profile's userId is overwritten inside the task, so any value the caller set is
     * replaced.
     */
    public void saveProfile(ProfilesDO profile, ProfileSaveCallback callback) {
        DataSyncManager.SaveProfileTask task = new DataSyncManager.SaveProfileTask();
        task.profile = profile;
        task.callback = callback;

        task.execute();
    }

    public void saveMessage(MessageDO message, MessageCallback callback) {
        DataSyncManager.SaveMessageTask task = new DataSyncManager.SaveMessageTask();
        task.message = message;
        task.callback = callback;

        task.execute();
    }

    public void saveConnectionEvent(ConnectionEventDO event, ConnectionEventCallback callback) {
        DataSyncManager.SaveConnectionEventTask task = new DataSyncManager.SaveConnectionEventTask();
        task.connectionEvent = event;
        task.callback = callback;

        task.execute();
    }

    public void saveEvent(EventDO event, EventCallback callback) {
        DataSyncManager.SaveEventTask task = new DataSyncManager.SaveEventTask();
        task.event = event;
        task.callback = callback;

        task.execute();
    }

    public void saveEventWithoutUser(EventDO event, EventCallback callback) {
        DataSyncManager.SaveEventWithoutUserTask task = new DataSyncManager.SaveEventWithoutUserTask();
        task.event = event;
        task.callback = callback;

        task.execute();
    }

    /**
     * Unlike the other puff saves, no user id is filled in, so the caller must set it before
     * saving.
     */
    public void saveAndReturnPuff(PuffsDO puff, PuffCallback callback) {
        DataSyncManager.SaveAndReturnPuffTask task = new DataSyncManager.SaveAndReturnPuffTask();
        task.puff = puff;
        task.callback = callback;

        task.execute();
    }

    /**
     * The record is built only after the last known location arrives, so the callback fires after
     * both the location lookup and the upload. No reminder is passed, so reminder fields stay
     * unset; connectionState must not be null, since buildTimestamps takes a plain int and
     * unboxing null throws NullPointerException.
     */
    public void saveTimestamps(AccuWeatherForecast forecast, AccuWeatherCurrentCondition current, CurrentAirQuality airQuality,
                               Date date, long counter, double drug, Boolean manualAdd, double lastTimeConnectionStateChanged,
                               double lastTimeAppStarted, Integer connectionState, TimestampsCallback callback) {
        app.getLastKnownLocation(new MainApplication.LocationCallback() {
            @Override
            public void onLocation(Location location) {
                DataSyncManager.SaveTimestampsTask task = new DataSyncManager.SaveTimestampsTask();
                task.timestamps = buildTimestamps(forecast, current, airQuality, location, date, counter, drug, manualAdd,
                        null, null, null, lastTimeConnectionStateChanged, lastTimeAppStarted, connectionState);
                task.callback = callback;

                task.execute();
            }
        });
    }

    /**
     * timestampsDO and date must be non-null: every field of the puff is read from timestampsDO,
     * and date.getTime() supplies the puff date whether or not a reminder is given.
     */
    public void savePuffFromTimestamps(TimestampsDO timestampsDO, ReminderDO reminder, Date date, long counterState,
                                       double drugType, Boolean manualAdd, String mac, int faTime, double faUsageTime, long deviceCounterState, PuffCallback callback) {
        DataSyncManager.SavePuffTask task = new DataSyncManager.SavePuffTask();
        // date is passed as buildPuffFromTimestamps' reminderAddDate, which becomes the puff date.
        // No location is requested, because position comes from the timestamps record.
        task.puff = buildPuffFromTimestamps(timestampsDO, reminder, date, manualAdd, counterState, drugType, mac, faTime, faUsageTime, deviceCounterState);
        task.callback = callback;

        task.execute();
    }

    /**
     * The drug type is fixed at -1 here; reminder and reminderAddDate must both be set, because
     * the reminder block reads reminderAddDate.getTime().
     */
    public void savePuffForReminder(AccuWeatherForecast forecast, AccuWeatherCurrentCondition current, CurrentAirQuality airQuality,
                                    Date date, long counter, ReminderDO reminder, Boolean manualAdd, Boolean taken, Date reminderAddDate, String mac, int faTime, double faUsageTime, long deviceCounterState, PuffCallback callback) {
        app.getLastKnownLocation(new MainApplication.LocationCallback() {
            @Override
            public void onLocation(Location location) {
                DataSyncManager.SavePuffTask task = new DataSyncManager.SavePuffTask();
                task.puff = buildPuff(forecast, current, airQuality, location, date, counter, -1,
                        manualAdd, reminder, taken, reminderAddDate, mac, faTime, faUsageTime, deviceCounterState);
                task.callback = callback;

                task.execute();
            }
        });
    }

    /**
     * Builds a puff without reminder data, after the last known location arrives; a null location
     * leaves the position fields unset.
     */
    public void savePuffFromLocation(AccuWeatherForecast forecast, AccuWeatherCurrentCondition current, CurrentAirQuality airQuality,
                                     Date date, long counter, double drug, Boolean manualAdd, String mac, int faTime, double faUsageTime, long deviceCounterState, PuffCallback callback) {
        app.getLastKnownLocation(new MainApplication.LocationCallback() {
            @Override
            public void onLocation(Location location) {
                DataSyncManager.SavePuffTask task = new DataSyncManager.SavePuffTask();
                task.puff = buildPuff(forecast, current, airQuality, location, date, counter, drug, manualAdd, null, null, null, mac, faTime, faUsageTime, deviceCounterState);
                task.callback = callback;

                task.execute();
            }
        });
    }

    /**
     * Weather values default to 0 when their source is missing, while pollutant AQIs and the
     * station distance default to -1, which keeps absent readings apart from real zero values.
     */
    public PuffsDO buildPuff(AccuWeatherForecast forecast, AccuWeatherCurrentCondition current, CurrentAirQuality airQuality,
                             Location location, Date date, long counter, double drug, Boolean manualAdd, ReminderDO reminder, Boolean taken, Date reminderAddDate,  String mac, int faTime, double usageTime, long deviceCounterState) {
        double windSpeed = 0;
        double windDirections = 0;
        double humidity = 0;
        double weatherIcon = 0;
        double uv = 0;
        double pressure = 0;
        double grass = 0;
        double tree = 0;
        double mold = 0;
        double aq = 0;
        double ragweed = 0;
        double temp = 0;
        if (forecast != null) {
            // Only the first daily forecast is used, so a forecast object needs at least one
            // entry; names other than the five listed are ignored.
            final DailyForecast f = forecast.getDailyForecasts().get(0);
            if (f != null) {
                for (final AirAndPollen quality : f.getAirAndPollen()) {
                    switch (quality.getName()) {
                        case "AirQuality":
                            aq = quality.getValue();
                            break;
                        case "Grass":
                            grass = quality.getValue();
                            break;
                        case "Mold":
                            mold = quality.getValue();
                            break;
                        case "Tree":
                            tree = quality.getValue();
                            break;
                        case "Ragweed":
                            ragweed = quality.getValue();
                            break;
                    }
                }
            }
        }
        // An overall index of "-" means no value, so the forecast's AirQuality figure is kept; any
        // other string is parsed, so "42" gives 42.0 and overrides it.
        if (airQuality!=null)
            if (!airQuality.getData().getAqi().equals("-"))
                aq = Double.parseDouble(airQuality.getData().getAqi());

        AqiCalculator aqiCalculator = new AqiCalculator();
        double pm10 = -1;
        if (airQuality != null)
            if (airQuality.getData().getIaqi().getPm10() != null)
                pm10 = aqiCalculator.calculateAqi(airQuality.getData().getIaqi().getPm10().getValue(), AqiCalculator.Pollutant.PM10);
        double distanceFromStation = -1;
        // The station's geo list holds latitude then longitude as strings; Location.distanceTo
        // gives meters, so the distance stays -1 when either the station or the device location is
        // missing.
        if (airQuality != null && location != null)
            if (airQuality.getData().getCity().getGeo() != null) {
                double lat = Double.valueOf(airQuality.getData().getCity().getGeo().get(0));
                double lon = Double.valueOf(airQuality.getData().getCity().getGeo().get(1));
                Location stationLoc = new Location("");
                stationLoc.setLatitude(lat);
                stationLoc.setLongitude(lon);
                distanceFromStation = location.distanceTo(stationLoc);
            }

        double pm25 = -1;
        if (airQuality != null)
            if (airQuality.getData().getIaqi().getPm25() != null)
                pm25 = aqiCalculator.calculateAqi(airQuality.getData().getIaqi().getPm25().getValue(), AqiCalculator.Pollutant.PM25);
        double o3 = -1;
        if (airQuality != null)
            if (airQuality.getData().getIaqi().getO3() != null)
                o3 = aqiCalculator.calculateAqi(airQuality.getData().getIaqi().getO3().getValue(), AqiCalculator.Pollutant.O3);
        double no2 = -1;
        if (airQuality != null)
            if (airQuality.getData().getIaqi().getNo2() != null)
                no2 = aqiCalculator.calculateAqi(airQuality.getData().getIaqi().getNo2().getValue(), AqiCalculator.Pollutant.NO2);
        double so2 = -1;
        if (airQuality != null)
            if (airQuality.getData().getIaqi().getSo2() != null)
                so2 = aqiCalculator.calculateAqi(airQuality.getData().getIaqi().getSo2().getValue(), AqiCalculator.Pollutant.SO2);
        if (airQuality != null)
            if (!airQuality.getData().getAqi().equals("-"))
                aq = Double.parseDouble(airQuality.getData().getAqi());

        if (current != null) {
            if (current.getTemperature()!=null)
                temp = current.getTemperature().getMetric().getValue();
            if (current.getUvIndex()!=null)
                uv = current.getUvIndex();
            if (current.getPressure()!=null)
                pressure = current.getPressure().getMetric().getValue();
            if (current.getRelativeHumidity()!=null)
                humidity = current.getRelativeHumidity();
            if (current.getWind()!=null)
                if (current.getWind().getSpeed() != null && current.getWind().getDirection() != null) {
                    windDirections = current.getWind().getDirection().getDegrees();
                    windSpeed = current.getWind().getSpeed().getMetric().getValue();
                }
            weatherIcon = current.getWeatherIcon();
        }


        PuffsDO puff = new PuffsDO();
        // Without a location, latitude, longitude, altitude and speed are simply not set on the
        // puff.
        if (location!=null) {
            puff.setLatitude(location.getLatitude());
            puff.setLongitude(location.getLongitude());
            puff.setAltitude(location.getAltitude());
            puff.setSpeed((double) location.getSpeed());
        }
        if (AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID()!=null){
            puff.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
        } else {
            SharedPreferences prefs = app.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
            puff.setUserId(prefs.getString("userId", null));
        }

        // For a reminder, counts is the number of reminders for the drug (buildTimestamps sums
        // their dosages instead), and position is the number of those reminders earlier in the
        // day.
        if (reminder!=null){
            puff.setLongTermDrugId(reminder.getDrugId());
            DatabaseMigrations databaseMigrations = new DatabaseMigrations();
            List<ReminderDO> reminders = databaseMigrations.findRemindersByDrugSorted(reminder.getDrugId());
            puff.setLongTermDrugCounts((double) reminders.size());
            databaseMigrations.close();
            int position = countEarlierReminderPosition(reminder);
            puff.setLongTermDrugPosition((double) position);
            puff.setReminderId(reminder.getReminderId());
            // reminderAddDate must be non-null whenever a reminder is given.
            puff.setReminderAddDate((double) reminderAddDate.getTime());
            puff.setTaken(taken);
        }
        puff.setWiFiOn(NetworkUtils.isNetworkConnected(app.getApplicationContext()));
        puff.setManualAdd(manualAdd);
        // Each build gets a new random puffId, so two builds of the same data produce two distinct
        // items.
        puff.setPuffId(UUID.randomUUID().toString());
        // date is the event time passed in; dateAdded below is the build time, both in epoch
        // milliseconds as doubles.
        puff.setDate((double) date.getTime());
        puff.setGrass(grass);
        puff.setHumidity(humidity);
        puff.setMold(mold);
        puff.setPressure(pressure);
        puff.setRagweed(ragweed);
        puff.setTree(tree);
        puff.setTemp(temp);
        puff.setUv(uv);
        puff.setAirQuality(aq);
        puff.setWindSpeed(windSpeed);
        puff.setWindDirections(windDirections);
        puff.setWeatherIcon(weatherIcon);
        puff.setCounterState((double) counter);
        puff.setDeviceCounterState((double) deviceCounterState);
        puff.setDrugType(drug);
        puff.setDeleted(Boolean.FALSE);
        puff.setPM25(pm25);
        puff.setPM10(pm10);
        puff.setO3(o3);
        puff.setNO2(no2);
        puff.setSO2(so2);
        puff.setDistanceFromAirQualityStation(distanceFromStation);
        puff.setDateAdded((double) new Date().getTime());
        puff.setMacAddress(mac);
        puff.setFaTime(faTime);
        puff.setFaUsageTime(usageTime);
        puff.setTimezone(AppUtils.getTimeZoneOffset());
        return puff;
    }

    /**
     * Copies position, weather and air-quality fields from a stored timestamps record instead of
     * computing them, so no forecast, air-quality data or location is needed.
     */
    public PuffsDO buildPuffFromTimestamps(TimestampsDO current, ReminderDO reminder, Date reminderAddDate, Boolean manualAdd, long counter, double drug
            , String mac, int faTime, double usageTime, long deviceCounterState) {

        PuffsDO puff = new PuffsDO();
        puff.setLatitude(current.getLatitude());
        puff.setLongitude(current.getLongitude());
        puff.setAltitude(current.getAltitude());
        puff.setSpeed(current.getSpeed());
        if (AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID()!=null){
            puff.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
        } else {
            SharedPreferences prefs = app.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
            puff.setUserId(prefs.getString("userId", null));
        }

        if (reminder!=null){
            puff.setLongTermDrugId(reminder.getDrugId());
            DatabaseMigrations databaseMigrations = new DatabaseMigrations();
            List<ReminderDO> reminders = databaseMigrations.findRemindersByDrugSorted(reminder.getDrugId());
            puff.setLongTermDrugCounts((double) reminders.size());
            databaseMigrations.close();
            int position = countEarlierReminderPosition(reminder);
            puff.setLongTermDrugPosition((double) position);
            puff.setReminderId(reminder.getReminderId());
            puff.setReminderAddDate((double) reminderAddDate.getTime());
            // A puff built from timestamps with a reminder is always marked as taken.
            puff.setTaken(true);
        }
        puff.setWiFiOn(NetworkUtils.isNetworkConnected(app.getApplicationContext()));
        puff.setManualAdd(manualAdd);
        puff.setPuffId(UUID.randomUUID().toString());
        // The puff date is reminderAddDate, not a separate event time, so this argument must be
        // non-null even without a reminder.
        puff.setDate((double) reminderAddDate.getTime());
        puff.setGrass(current.getGrass());
        puff.setHumidity(current.getHumidity());
        puff.setMold(current.getMold());
        puff.setPressure(current.getPressure());
        puff.setRagweed(current.getRagweed());
        puff.setTree(current.getTree());
        puff.setTemp(current.getTemp());
        puff.setUv(current.getUv());
        puff.setAirQuality(current.getAirQuality());
        puff.setWindSpeed(current.getWindSpeed());
        puff.setWindDirections(current.getWindDirections());
        puff.setWeatherIcon(current.getWeatherIcon());
        puff.setCounterState((double) counter);
        puff.setDeviceCounterState((double) deviceCounterState);
        puff.setDrugType(drug);
        puff.setDeleted(Boolean.FALSE);
        puff.setPM25(current.getPM25());
        puff.setPM10(current.getPM10());
        puff.setO3(current.getO3());
        puff.setNO2(current.getNO2());
        puff.setSO2(current.getSO2());
        puff.setDistanceFromAirQualityStation(current.getDistanceFromAirQualityStation());
        puff.setDateAdded((double) new Date().getTime());
        puff.setFaTime(faTime);
        puff.setFaUsageTime(usageTime);
        puff.setMacAddress(mac);
        puff.setTimezone(AppUtils.getTimeZoneOffset());
        return puff;
    }

    /**
     * Builds a timestamps record with the same environmental logic as buildPuff, but adds
     * connection-state and app-start fields and leaves out the device counter, MAC address, fa
     * fields and dateAdded.
     */
    public TimestampsDO buildTimestamps(AccuWeatherForecast forecast, AccuWeatherCurrentCondition current, CurrentAirQuality airQuality,
                                        Location location, Date date, long counter, double drug, Boolean manualAdd,
                                        ReminderDO reminder, Boolean taken, Date reminderAddDate, double lastTimeConnectionStateChanged,
                                        double lastTimeAppStarted, int connectionState) {
        double windSpeed = 0;
        double windDirections = 0;
        double humidity = 0;
        double weatherIcon = 0;
        double uv = 0;
        double pressure = 0;
        double grass = 0;
        double tree = 0;
        double mold = 0;
        double aq = 0;
        double ragweed = 0;
        double temp = 0;
        if (forecast != null) {
            final DailyForecast f = forecast.getDailyForecasts().get(0);
            if (f != null) {
                for (final AirAndPollen quality : f.getAirAndPollen()) {
                    switch (quality.getName()) {
                        case "AirQuality":
                            aq = quality.getValue();
                            break;
                        case "Grass":
                            grass = quality.getValue();
                            break;
                        case "Mold":
                            mold = quality.getValue();
                            break;
                        case "Tree":
                            tree = quality.getValue();
                            break;
                        case "Ragweed":
                            ragweed = quality.getValue();
                            break;
                    }
                }
            }
        }
        if (airQuality!=null)
            if (!airQuality.getData().getAqi().equals("-"))
                aq = Double.parseDouble(airQuality.getData().getAqi());

        AqiCalculator aqiCalculator = new AqiCalculator();
        double pm10 = -1;
        if (airQuality != null)
            if (airQuality.getData().getIaqi().getPm10() != null)
                pm10 = aqiCalculator.calculateAqi(airQuality.getData().getIaqi().getPm10().getValue(), AqiCalculator.Pollutant.PM10);
        double distanceFromStation = -1;
        if (airQuality != null && location != null)
            if (airQuality.getData().getCity().getGeo() != null) {
                double lat = Double.valueOf(airQuality.getData().getCity().getGeo().get(0));
                double lon = Double.valueOf(airQuality.getData().getCity().getGeo().get(1));
                Location stationLoc = new Location("");
                stationLoc.setLatitude(lat);
                stationLoc.setLongitude(lon);
                distanceFromStation = location.distanceTo(stationLoc);
            }

        double pm25 = -1;
        if (airQuality != null)
            if (airQuality.getData().getIaqi().getPm25() != null)
                pm25 = aqiCalculator.calculateAqi(airQuality.getData().getIaqi().getPm25().getValue(), AqiCalculator.Pollutant.PM25);
        double o3 = -1;
        if (airQuality != null)
            if (airQuality.getData().getIaqi().getO3() != null)
                o3 = aqiCalculator.calculateAqi(airQuality.getData().getIaqi().getO3().getValue(), AqiCalculator.Pollutant.O3);
        double no2 = -1;
        if (airQuality != null)
            if (airQuality.getData().getIaqi().getNo2() != null)
                no2 = aqiCalculator.calculateAqi(airQuality.getData().getIaqi().getNo2().getValue(), AqiCalculator.Pollutant.NO2);
        double so2 = -1;
        if (airQuality != null)
            if (airQuality.getData().getIaqi().getSo2() != null)
                so2 = aqiCalculator.calculateAqi(airQuality.getData().getIaqi().getSo2().getValue(), AqiCalculator.Pollutant.SO2);
        if (airQuality != null)
            if (!airQuality.getData().getAqi().equals("-"))
                aq = Double.parseDouble(airQuality.getData().getAqi());

        // As in buildPuff, each reading is read only when present, and wind only when both
        // direction and speed are.
        if (current != null) {
            if (current.getTemperature()!=null)
                temp = current.getTemperature().getMetric().getValue();
            if (current.getUvIndex()!=null)
                uv = current.getUvIndex();
            if (current.getPressure()!=null)
                pressure = current.getPressure().getMetric().getValue();
            if (current.getRelativeHumidity()!=null)
                humidity = current.getRelativeHumidity();
            if (current.getWind()!=null)
                if (current.getWind().getSpeed() != null && current.getWind().getDirection() != null) {
                    windDirections = current.getWind().getDirection().getDegrees();
                    windSpeed = current.getWind().getSpeed().getMetric().getValue();
                }
            weatherIcon = current.getWeatherIcon();
        }

        TimestampsDO timestamps = new TimestampsDO();
        if (location!=null) {
            timestamps.setLatitude(location.getLatitude());
            timestamps.setLongitude(location.getLongitude());
            timestamps.setAltitude(location.getAltitude());
            timestamps.setSpeed((double) location.getSpeed());
        }
        if (AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID()!=null){
            timestamps.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
        } else {
            SharedPreferences prefs = app.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
            timestamps.setUserId(prefs.getString("userId", null));
        }
        if (reminder!=null){
            timestamps.setLongTermDrugId(reminder.getDrugId());
            DatabaseMigrations databaseMigrations = new DatabaseMigrations();
            List<ReminderDO> reminders = databaseMigrations.findRemindersByDrugSorted(reminder.getDrugId());
            // Counts sums the dosage of each reminder for the drug: two reminders with dosage 2
            // and 1 give 3.0, where buildPuff would store 2.0.
            double counts = 0;
            for (ReminderDO rem : reminders) {
                counts += rem.getDosage();
            }
            timestamps.setLongTermDrugCounts(counts);
            databaseMigrations.close();
            int position = countEarlierReminderPosition(reminder);
            timestamps.setLongTermDrugPosition((double) position);
            timestamps.setReminderId(reminder.getReminderId());
            timestamps.setReminderAddDate((double) reminderAddDate.getTime());
            timestamps.setTaken(taken);
        }
        timestamps.setWiFiOn(NetworkUtils.isNetworkConnected(app.getApplicationContext()));
        timestamps.setManualAdd(manualAdd);
        // The record gets its own random puffId, unrelated to any puff built later.
        timestamps.setPuffId(UUID.randomUUID().toString());
        timestamps.setDate((double) date.getTime());
        timestamps.setGrass(grass);
        timestamps.setHumidity(humidity);
        timestamps.setMold(mold);
        timestamps.setPressure(pressure);
        timestamps.setRagweed(ragweed);
        timestamps.setTree(tree);
        timestamps.setTemp(temp);
        timestamps.setUv(uv);
        timestamps.setAirQuality(aq);
        timestamps.setWindSpeed(windSpeed);
        timestamps.setWindDirections(windDirections);
        timestamps.setWeatherIcon(weatherIcon);
        timestamps.setCounterState((double) counter);
        timestamps.setDrugType(drug);
        timestamps.setDeleted(Boolean.FALSE);
        timestamps.setPM25(pm25);
        timestamps.setPM10(pm10);
        timestamps.setO3(o3);
        timestamps.setNO2(no2);
        timestamps.setSO2(so2);
        timestamps.setDistanceFromAirQualityStation(distanceFromStation);
        timestamps.setTimezone(AppUtils.getTimeZoneOffset());
        timestamps.setLastTimeAppStarted(lastTimeAppStarted);
        timestamps.setLastTimeConnectionStateChanged(lastTimeConnectionStateChanged);
        // connectionState is a plain int, so every record stores a connection state value.
        timestamps.setConnectionState(connectionState);

        return timestamps;
    }

    // Counts the other reminders of the same drug whose time of day is earlier than this one's
    int countEarlierReminderPosition(ReminderDO reminderDO) {
        // Only the time of day is compared: each reminder's hour, minute, second and millisecond
        // are copied onto a Calendar holding today's date. For reminders at 07:30 and 20:00 on
        // other days and this one at 08:00, the position is 1.
        DatabaseMigrations databaseMigrations = new DatabaseMigrations();
        List<ReminderDO> reminders = databaseMigrations.findRemindersByDrugSorted(reminderDO.getDrugId());
        Calendar remDate = Calendar.getInstance();
        remDate.setTime(new Date(Math.round(reminderDO.getDate())));
        Calendar remTime = Calendar.getInstance();
        remTime.set(Calendar.HOUR_OF_DAY, remDate.get(Calendar.HOUR_OF_DAY));
        remTime.set(Calendar.MINUTE, remDate.get(Calendar.MINUTE));
        remTime.set(Calendar.SECOND, remDate.get(Calendar.SECOND));
        remTime.set(Calendar.MILLISECOND, remDate.get(Calendar.MILLISECOND));
        int position = 0;
        for (ReminderDO rem : reminders) {
            // The reminder itself is skipped by id, so every reminder in the list needs a non-null
            // reminderId.
            if (rem.getReminderId().equals(reminderDO.getReminderId()))
                continue;
            remDate.setTime(new Date(Math.round(rem.getDate())));
            Calendar tempTime = Calendar.getInstance();
            tempTime.set(Calendar.HOUR_OF_DAY, remDate.get(Calendar.HOUR_OF_DAY));
            tempTime.set(Calendar.MINUTE, remDate.get(Calendar.MINUTE));
            tempTime.set(Calendar.SECOND, remDate.get(Calendar.SECOND));
            tempTime.set(Calendar.MILLISECOND, remDate.get(Calendar.MILLISECOND));
            // before is strict, so a reminder at exactly the same time of day does not move the
            // position.
            if (tempTime.before(remTime))
                position++;
        }
        databaseMigrations.close();
        return position;
    }

}
