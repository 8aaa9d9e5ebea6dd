/*
 * Lists stored asthma reports and opens them. The events view model's LiveData feeds
 * renderReports, which shows the recycler view for a non-empty successful result and the
 * empty-state layout otherwise. Tapping a row passes that report's JSON to AsthmaAiActivity, which
 * then parses it instead of fetching. The create button starts AsthmaAiActivity with no extra, so
 * a new report is fetched. The list is reloaded in every onResume, so returning from either screen
 * refreshes it.
 */
package eu.soltavia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.models.nosql.EventDO;

import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.utils.AiReportAdapter;
import eu.soltavia.utils.EventsViewModel;
import eu.soltavia.utils.Resource;
import eu.soltavia.utils.ViewUtils;

import java.util.List;

public class AsthmaAiReportsActivity extends AppCompatActivity {

    private EventsViewModel viewModel;
    private RecyclerView reportsRecyclerView;
    private LinearLayout emptyStateLayout;
    private AiReportAdapter reportsAdapter;


    /**
     * Loading and error states both show the empty-state layout, the same as a successful empty
     * list.
     */
    private void renderReports(final Resource<List<EventDO>> state) {
        if (state.getStatus() != Resource.Status.SUCCESS) {
            emptyStateLayout.setVisibility(View.VISIBLE);
            reportsRecyclerView.setVisibility(View.GONE);
            return;
        }
        if (state.getData() == null || state.getData().isEmpty()) {
            emptyStateLayout.setVisibility(View.VISIBLE);
            reportsRecyclerView.setVisibility(View.GONE);
            return;
        }
        // The adapter receives the new list only on a non-empty success, so failed loads leave its
        // last list in place behind the empty state.
        reportsAdapter.submitList(state.getData());
        emptyStateLayout.setVisibility(View.GONE);
        reportsRecyclerView.setVisibility(View.VISIBLE);
    }

    private void onBackClicked(final View view) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Logs the report id, then hands the report's JSON to AsthmaAiActivity under the extra key it
     * reads to skip fetching.
     */
    private void openReport(final EventDO report) {
        Bundle bundle = new Bundle();
        bundle.putString("asthma_ai_report_id", report.getEventId());
        viewModel.logEvent("view_asthma_ai_report", bundle);
        Intent intent = new Intent(this, AsthmaAiActivity.class);
        intent.putExtra("eu.soltavia.asthmaAiReadyResponse", report.getJson());
        startActivity(intent);
    }

    private void onCreateReportClicked(final View view) {
        viewModel.logEvent("create_asthma_ai_report", null);
        startActivity(new Intent(this, AsthmaAiActivity.class));
    }

    private void observeReports() {
        viewModel.getEvents().observe(this, this::renderReports);
    }

    /**
     * Called after initViews because renderReports uses the adapter and layouts bound there.
     */
    private void initViewModel() {
        viewModel = new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication())).get(EventsViewModel.class);
        observeReports();
    }

    private void initViews() {
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.ai_reports_recycler_view), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Bottom padding on the list, for example a 48 px navigation bar plus 16 dp, keeps
                // the last row scrollable above the system bars.
                v.setPadding(0, 0, 0, systemBars.bottom + ViewUtils.dpToPx(AsthmaAiReportsActivity.this, 16));
                return insets;
            }
        });
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.empty_state_layout), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.bottomMargin = systemBars.bottom + ViewUtils.dpToPx(AsthmaAiReportsActivity.this, 16);
                v.setLayoutParams(mlp);
                return insets;
            }
        });
        FindAirNavigationBar navBar = findViewById(R.id.navigation_bar);
        ViewCompat.setOnApplyWindowInsetsListener(navBar, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.topMargin = statusBars.top;
                v.setLayoutParams(mlp);
                return insets;
            }
        });
        navBar.setLeftButtonClickListener(this::onBackClicked);
        emptyStateLayout = findViewById(R.id.empty_state_layout);
        reportsRecyclerView = findViewById(R.id.ai_reports_recycler_view);
        reportsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Row taps are routed to openReport with the tapped report.
        reportsAdapter = new AiReportAdapter(this::openReport);
        reportsRecyclerView.setAdapter(reportsAdapter);
        TextView createReportButton = findViewById(R.id.create_report_button);
        createReportButton.setOnClickListener(this::onCreateReportClicked);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        // The window feature is requested before setContentView, as the framework requires.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_asthma_ai_reports);
        initViews();
        initViewModel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate has created the view model, and again each time the screen returns
        // to the foreground.
        viewModel.refresh();
    }

}
