/*
 * Lists a doctor's message threads and lets the user open attached usage reports or reply to
 * notes. The doctor id from the launching intent builds a DoctorNotesViewModel. Its reports
 * LiveData, a Resource carrying loading, success or error, drives showState. showState shows
 * exactly one of four views: loading text, error layout, empty state or the thread list. A
 * spinning refresh button runs while loading and also blocks repeated refresh taps. On the first
 * non-empty success the list scrolls to the thread holding the note whose date came in the intent.
 * Later successes scroll to the last thread.
 */
package eu.soltavia.activities;

import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.utils.DoctorNotesViewModel;
import eu.soltavia.utils.MessagesThreadAdapter;
import eu.soltavia.utils.Report;
import eu.soltavia.utils.ReportNotesItem;
import eu.soltavia.utils.ReportThreadItem;
import eu.soltavia.utils.Resource;

import app.form.AlertDialogBuilder;
import app.form.FormInputField;

import java.util.List;

public class DoctorMessagesActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private LinearLayout emptyStateLayout, errorLayout;
    private TextView loadingText;
    private MessagesThreadAdapter adapter;
    private DoctorNotesViewModel viewModel;
    private ObjectAnimator refreshAnimator;
    /**
     * Stays null until the first non-empty success and is non-null afterwards, even when it holds
     * 0. This marks whether the initial scroll has happened.
     */
    private Long latestMessageDate = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_doctor_messages);

        initViews();
        initViewModel();
    }

    /**
     * The observer is attached before load, so the LOADING state that load may emit is shown.
     */
    private void initViewModel() {
        String doctorId = getIntent().getStringExtra("eu.soltavia.doctorIdExtra");
        DoctorNotesViewModel.DoctorNotesViewModelFactory factory = new DoctorNotesViewModel.DoctorNotesViewModelFactory(
                getApplication(),
                doctorId);
        viewModel = new ViewModelProvider(this, factory).get(DoctorNotesViewModel.class);
        observeMessages();
        viewModel.load();
    }

    private void initViews() {
        FindAirNavigationBar navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setLeftButtonClickListener((view) -> onBackClicked(view));
        navigationBar.setRightButtonClickListener((view) -> onRefreshClicked(view));
        // Pushes the navigation bar below the status bar by its top margin rather than its
        // padding.
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
                Insets statusBars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
                ViewGroup.MarginLayoutParams toolbarParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                toolbarParams.topMargin = statusBars.top;
                view.setLayoutParams(toolbarParams);
                return windowInsets;
            }
        });

        recyclerView = findViewById(R.id.message_threads_recycler_view);
        // Bottom padding keeps the last list items clear of the system navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(recyclerView, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
                Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                view.setPadding(0, 0, 0, systemBars.bottom);
                return windowInsets;
            }
        });

        // Spins the refresh button one full turn per second, repeating until showState ends it on
        // SUCCESS or ERROR. Because of this, isRunning doubles as a "load in progress" flag.
        refreshAnimator = ObjectAnimator.ofFloat(navigationBar.getRightButton(),
                "rotation",
                360f);
        refreshAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        refreshAnimator.setRepeatMode(ObjectAnimator.RESTART);
        refreshAnimator.setDuration(1000);

        emptyStateLayout = findViewById(R.id.empty_state_layout);
        errorLayout = findViewById(R.id.error_layout);
        loadingText = findViewById(R.id.loading_text);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Each thread row calls back here: one callback opens a report and the other opens the
        // reply dialog.
        adapter = new MessagesThreadAdapter(this::openUsageReport, this::showReplyDialog);
        recyclerView.setAdapter(adapter);

        errorLayout.setBackground(null);
        FindAirButton tryAgainAfterError = findViewById(R.id.try_again_after_error_button);
        tryAgainAfterError.setOnClickListener(view -> onRetryClicked(view));
    }

    /**
     * Unlike refresh, retry neither checks the animator nor logs an event. It is only reachable
     * from the error layout, which is hidden while loading.
     */
    private void onRetryClicked(View view) {
        viewModel.load();
    }

    /**
     * Taps while a load is spinning are ignored, so refreshes cannot stack.
     */
    private void onRefreshClicked(View view) {
        if (!refreshAnimator.isRunning()) {
            viewModel.logEvent("refresh_doctor_messages", null);
            viewModel.load();
        }
    }

    private void onBackClicked(View view) {
        this.getOnBackPressedDispatcher().onBackPressed();
    }

    private void observeMessages() {
        viewModel.getReports().observe(this, this::showState);
    }

    /**
     * A null private flag is normalised to 0 and written back into the report. The flag then picks
     * the logged report type: null or 0 gives "doctor", and 1 or more gives "private". The report
     * URL is then opened through an embedded online document viewer.
     */
    private void openUsageReport(Report usageReport) {
        Integer privateFlag = usageReport.getPrivateFlag();
        if (privateFlag == null) {
            privateFlag = 0;
            usageReport.setPrivateFlag(privateFlag);
        }
        Bundle params = new Bundle();
        params.putString("usages_report_id", usageReport.getReportId());
        params.putString("report_type", privateFlag < 1 ? "doctor" : "private");
        viewModel.logEvent("view_usages_report", params);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Uri.encode escapes the report URL, so its own "?" and "&" stay inside the viewer's url
        // parameter and do not split the outer query.
        final String urlFile = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(usageReport.getUrl());
        intent.setDataAndType(Uri.parse(urlFile), "text/html");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ane) {
            Toast.makeText(this, R.string.could_not_find_browser, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Send starts disabled because the field starts empty. The watcher enables it only for 1 to
     * 200 characters. Example: 0 characters leaves Send off with no error, 120 turns it on, and
     * 201 turns it off and shows the too-long error.
     */
    private void showReplyDialog(Report notes) {
        FormInputField editText = new FormInputField(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // The visible counter uses the same 200-character limit that the watcher enforces.
        editText.setCharacterLimitCounter(200);
        AlertDialogBuilder builder = new AlertDialogBuilder(this)
                .setTitle(R.string.response_for_comment)
                .setMessage(R.string.response_for_comment_message)
                .setView(editText)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.send, (dialog) -> sendReply(notes, editText, dialog));
        FindAirButton sendButton = builder.getPositiveButton();
        sendButton.setEnabled(false);
        editText.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() > 200) {
                    editText.setError(getString(R.string.text_too_long));
                    sendButton.setEnabled(false);
                } else if (charSequence.length() <= 0) {
                    editText.setError(null);
                    sendButton.setEnabled(false);
                } else {
                    editText.setError(null);
                    sendButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        builder.show();
    }

    /**
     * Logs the event, hands the note text to the view model and closes the dialog. Any change to
     * the list comes back through the reports LiveData.
     */
    private void sendReply(Report notes, FormInputField input, AlertDialogBuilder dialogBuilder) {
        viewModel.logEvent("send_doctor_reply", null);
        viewModel.addNote(notes, input.getText().toString());
        dialogBuilder.dismiss();
    }

    /**
     * Every branch sets all four views, so exactly one of loading text, error layout, empty state
     * or list is visible after each update.
     */
    private void showState(Resource<List<ReportThreadItem>> state) {
        switch (state.getStatus()) {
            case SUCCESS:
                refreshAnimator.end();
                // A success with null data is shown as the error layout, not the empty state.
                if (state.getData() == null) {
                    errorLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    emptyStateLayout.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                } else if (state.getData().isEmpty()) {
                    emptyStateLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                } else {
                    adapter.submitList(state.getData());

                    // On the first non-empty success, the intent extra (default 0) picks the
                    // target. A nonzero date scrolls to the thread containing that note, and 0
                    // scrolls to the last thread. Every later success scrolls to the last thread.
                    if (latestMessageDate == null) {
                        latestMessageDate = getIntent().getLongExtra("eu.soltavia.latestMessageDateExtra", 0);
                        int pos;
                        if (latestMessageDate != 0) {
                            pos = findLatestThreadIndex(latestMessageDate);
                        } else {
                            pos = adapter.getItemCount() - 1;
                        }
                        recyclerView.scrollToPosition(pos);
                    } else {
                        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyStateLayout.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                }
                break;
            case ERROR:
                refreshAnimator.end();
                errorLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                emptyStateLayout.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
                break;
            case LOADING:
                // Starting the animator here makes isRunning true, which onRefreshClicked checks.
                refreshAnimator.start();
                loadingText.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                emptyStateLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Walks threads from last to first and returns the index of the last thread with a note whose
     * date equals messageDate. If no thread matches, it returns the last index. Example: with
     * three threads where the date appears in threads 0 and 2, it returns 2.
     */
    private int findLatestThreadIndex(Long messageDate) {
        int pos = this.adapter.getItemCount() - 1;
        for (int i = this.adapter.getItemCount() - 1; i >= 0; --i) {
            ReportThreadItem thread = this.adapter.getCurrentList().get(i);
            for (ReportNotesItem item : thread.getItems()) {
                if (item.getNotes().getDate().equals(messageDate)) {
                    return i;
                }
            }
        }

        return pos;
    }
}
