/*
 * Shows a support chat. On creation it queries stored messages through DataSyncManager, keeps only
 * those flagged as support messages, sorts them oldest first and hands them to a RecyclerView
 * adapter. Sending goes through a feedback dialog whose text becomes a new MessageDO, and once
 * that is saved the list is fetched again. A progress dialog opens before each fetch and is
 * dismissed when the results arrive in loadMessages, so each fetch expects a matching load to
 * close its dialog. An intent flag can make the dialog open after the first load, prefilled with
 * an account-deletion request.
 */
package eu.soltavia.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedQueryList;
import com.amazonaws.models.nosql.MessageDO;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jaredrummler.android.device.DeviceName;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.utils.Reminder2;
import eu.soltavia.utils.ChatMessageAdapter;

import app.form.AlertDialogBuilder;
import app.form.FormInputField;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import app.data.DataSyncManager;

public class Support extends AppCompatActivity {

    private RecyclerView messagesView;
    private ChatMessageAdapter messageAdapter;
    private FindAirButton sendButton;
    private ProgressDialog progressDialog;
    /**
     * Rebuilt on every load from the latest query result and handed to a new adapter, ordered from
     * oldest to newest.
     */
    private ArrayList<Reminder2> messages;
    /**
     * Shown when a fetch returns no result at all; it is hidden again, and the send button
     * re-enabled, once a result arrives.
     */
    AppCompatImageView noConnectionIcon;
    /**
     * Visible when the query result is empty, judged on the raw result before non-support messages
     * are filtered out.
     */
    TextView noDataText;
    /**
     * Set in onCreate and used in sendMessage to log each sent message, so sending relies on
     * onCreate having run.
     */
    FirebaseAnalytics analytics;

    /**
     * Callback for fetchMessages. A null result is treated as no connection: the list stays empty
     * and sending is disabled. Otherwise each support message becomes a Reminder2 whose second
     * flag is true only when its sender equals the current user id. In both cases the list is
     * sorted, placed in a new adapter and scrolled to the end, and then the progress dialog is
     * closed.
     */
    private void loadMessages(boolean openFeedback, PaginatedQueryList<MessageDO> responses) {
        messages = new ArrayList<>();
        // Prefers the identity manager's cached user id and falls back to the id stored in the
        // app's private preferences. If both are absent, userId is null and no message is matched
        // as the user's own.
        String userId = AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID() != null
                ? AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID()
                : getApplication().getSharedPreferences("findairPrefs", MODE_PRIVATE).getString("userId", null);
        if (responses != null) {
            sendButton.setEnabled(true);
            noConnectionIcon.setVisibility(View.GONE);
            noDataText.setVisibility(responses.isEmpty() ? View.VISIBLE : View.GONE);
            for (MessageDO message : responses) {
                // Messages that are not flagged as support messages are skipped entirely.
                if (message.getSupport()) {
                    // The stored date is a double in milliseconds. Math.round turns it into a long
                    // before it becomes a Date; for example, 1000.6 becomes 1001.
                    Reminder2 newEntry =
                            message.getSender().equals(userId) ?
                                    new Reminder2(
                                            message.getMsg(),
                                            true,
                                            new Date(Math.round(message.getDate())),
                                            false)
                            :
                            new Reminder2(message.getMsg(), false, new Date(Math.round(message.getDate())), false);
                    messages.add(newEntry);
                }
            }

            // The prefilled dialog opens only after a successful load; with a null result it is
            // not shown.
            if(openFeedback) {
                showFeedbackDialog(true);
            }

        } else {
            noConnectionIcon.setVisibility(View.VISIBLE);
            sendButton.setEnabled(false);
        }

        // Sorting in ascending order puts the newest message last, which the scroll below relies
        // on.
        Collections.sort(messages, new Support.MessageDateComparator());

        // A fresh adapter is built each time instead of updating the old one, so each reload
        // replaces the whole list.
        messageAdapter = new ChatMessageAdapter(this, messages);
        messagesView.setAdapter(messageAdapter);

        // Scroll down to the latest message
        messagesView.scrollToPosition(messages.size() - 1);

        // Closes the dialog opened by the fetchMessages call that led here.
        progressDialog.dismiss();
    }

    private void onBackClicked(View view) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Logs the tap with an empty bundle, then opens the dialog with no prefilled text.
     */
    private void onSendClicked(View view) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle bundle = new Bundle();
        analytics.logEvent("btn_support_chat_send_message", bundle);

        openFeedbackDialog();
    }

    /**
     * Stores only the model's market name, under the key model.
     */
    private static void addModelToBundle(Bundle bundle, DeviceName.DeviceInfo model, Exception error) {
        bundle.putString("model",model.marketName);
    }

    /**
     * Save callback. The saved message itself is not used; the list is simply fetched again,
     * without reopening the dialog.
     */
    private void onMessageSent(MessageDO message) {
        reloadMessages();
    }

    /**
     * Positive-button handler of the feedback dialog. Empty text saves nothing, but the dialog is
     * dismissed in every case.
     */
    private void sendMessage(FormInputField inputField, AlertDialogBuilder dialog) {
        if (!inputField.getText().toString().isEmpty()) {

            Bundle bundle = new Bundle();
            // The device name is resolved asynchronously, so the analytics event is logged in the
            // callback, possibly after the message has already been handed off for saving.
            DeviceName.with(this).request((model, error) -> {
                Support.addModelToBundle(bundle, model, error);
                analytics.logEvent("support_chat_message", bundle);
            });

            // Only the text, the time, and the support and to-answer flags are set on the new
            // message here.
            MessageDO message = new MessageDO();
            message.setMsg(inputField.getText().toString());
            // Stores the current time as epoch milliseconds in a double, matching how loadMessages
            // reads it back with Math.round.
            message.setDate((double) new Date().getTime());
            message.setSupport(true);
            message.setToAnswer(true);

            // Saving uses a new DataSyncManager, while fetching uses getInstance. The reload
            // happens only through onMessageSent, once the save reports back.
            new DataSyncManager((MainApplication) getApplication()).saveMessage(message,
                    this::onMessageSent);
        }

        dialog.dismiss();
    }

    private void reloadMessages() {
        fetchMessages(false);
    }

    /**
     * Shows a progress dialog and requests messages. openFeedback is passed on so that
     * loadMessages can open the prefilled dialog after this particular fetch.
     */
    private void fetchMessages(boolean openFeedback) {
        // A finishing activity must not show a dialog, so the fetch is skipped altogether.
        if (isFinishing()) {
            return;
        }
        // Indeterminate and, with this overload, not cancellable. The field is replaced on each
        // fetch, and only loadMessages dismisses it.
        progressDialog = ProgressDialog.show(this, getString(R.string.loading),
                null, true);

        DataSyncManager.getInstance((MainApplication) getApplication()).fetchMessages(this,
                responses -> loadMessages(openFeedback, responses));
    }

    private void openFeedbackDialog() {
        showFeedbackDialog(false);
    }

    /**
     * Builds the feedback dialog around a multi-line input. The send button starts disabled, and
     * the text watcher enables it only for 1 to 200 characters. With checkForAccountRemoval the
     * field is prefilled with the account-deletion text.
     */
    private void showFeedbackDialog(boolean checkForAccountRemoval) {
        FormInputField inputField = new FormInputField(this);
        inputField.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);
        // Shows a 200-character counter; the watcher below enforces the same limit on the send
        // button.
        inputField.setCharacterLimitCounter(200);
        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this)
                .setTitle(R.string.give_your_feedback_title)
                .setMessage(R.string.give_your_feedback)
                .setView(inputField)
                .setPositiveButton(R.string.send,
                        dialog -> sendMessage(inputField, dialog))
                .setNegativeButton(R.string.cancel, null);

        // Taken from the builder before show(), so it can be disabled here and toggled by the
        // watcher.
        FindAirButton sfeedButton = dialogBuilder.getPositiveButton();
        sfeedButton.setEnabled(false);

        inputField.addTextWatcher(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, 0 characters gives no error and send disabled; 150 gives no error
                // and send enabled; 201 gives the too-long error and send disabled.
                if (s.length() > 200) {
                    inputField.setError(getString(R.string.text_too_long));
                    sfeedButton.setEnabled(false);
                } else if (s.length() <= 0) {
                    inputField.setError(null);
                    sfeedButton.setEnabled(false);
                } else {
                    inputField.setError(null);
                    sfeedButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Prefill used when the screen was opened for an account-removal request.
        if (checkForAccountRemoval) {
            inputField.setText(getString(R.string.hello_i_would_like_to_delete_my_account));
        }

        dialogBuilder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before super.onCreate. The insets listener below then pads the
        // root so content clears the status bar at the top and the system bars at the bottom.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_support);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.parent), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    // Top padding uses the status bar height and bottom padding the bottom system
                    // bar height; for example, 24 px and 48 px give padding (0, 24, 0, 48).
                    Insets topSystemInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                    Insets bottomSystemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(0, topSystemInsets.top, 0, bottomSystemInsets.bottom);

                // The insets are returned unconsumed, so child views still receive them.
                return insets;
            }
        });


        FindAirNavigationBar findAirNavigationBar =
                findViewById(R.id.navigation_bar);
        findAirNavigationBar.setLeftButtonClickListener(this::onBackClicked);

        messagesView = findViewById(R.id.recyclerView);
        sendButton = findViewById(R.id.btn_send);
        noConnectionIcon = findViewById(R.id.no_connection);
        noDataText = findViewById(R.id.no_data);

        messagesView.setLayoutManager(new LinearLayoutManager(this));
        analytics = FirebaseAnalytics.getInstance(this);

        sendButton.setOnClickListener(this::onSendClicked);

        // First fetch. The extra asks for the account-deletion dialog once messages have loaded,
        // and defaults to false.
        fetchMessages(getIntent().getBooleanExtra(
                "eu.soltavia.hasUserRequestedAccountRemovalExtra", false));
    }

    /**
     * Orders messages by their date, copying the date fields onto fresh calendars.
     */
    public static class MessageDateComparator implements Comparator<Reminder2> {
        /**
         * Copies hour, minute, second, day, month, year and millisecond of each date onto a
         * calendar from Calendar.getInstance, in the default time zone, then compares the two
         * calendars. The result is negative when o1 is earlier, so sorting is ascending; for
         * example, 09:00 comes before 10:30 on the same day.
         */
        public int compare(Reminder2 o1, Reminder2 o2) {
            Calendar calendarModified = Calendar.getInstance();
            calendarModified.setTime(o1.getDate());

            Calendar dateModified = Calendar.getInstance();
            dateModified.set(Calendar.HOUR_OF_DAY, calendarModified.get(Calendar.HOUR_OF_DAY));
            dateModified.set(Calendar.MINUTE, calendarModified.get(Calendar.MINUTE));
            dateModified.set(Calendar.SECOND, calendarModified.get(Calendar.SECOND));
            dateModified.set(Calendar.DATE, calendarModified.get(Calendar.DATE));
            dateModified.set(Calendar.MONTH, calendarModified.get(Calendar.MONTH));
            dateModified.set(Calendar.YEAR, calendarModified.get(Calendar.YEAR));
            dateModified.set(Calendar.MILLISECOND, calendarModified.get(Calendar.MILLISECOND));

            calendarModified.setTime(o2.getDate());

            Calendar newDate = Calendar.getInstance();
            newDate.set(Calendar.HOUR_OF_DAY, calendarModified.get(Calendar.HOUR_OF_DAY));
            newDate.set(Calendar.DATE, calendarModified.get(Calendar.DATE));
            newDate.set(Calendar.MONTH, calendarModified.get(Calendar.MONTH));
            newDate.set(Calendar.YEAR, calendarModified.get(Calendar.YEAR));
            newDate.set(Calendar.MINUTE, calendarModified.get(Calendar.MINUTE));
            newDate.set(Calendar.SECOND, calendarModified.get(Calendar.SECOND));
            newDate.set(Calendar.MILLISECOND, calendarModified.get(Calendar.MILLISECOND));

            return dateModified.compareTo(newDate);
        }
    }
}
