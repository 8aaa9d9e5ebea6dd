/*
 * Shows the user's monthly reports as a list, with separate loading, error and empty-list views,
 * and opens a report screen or the report creator on tap. onCreateView binds the views and
 * adapter, then onViewCreated gets the ViewModel, starts observing its reports LiveData and
 * registers a connectivity receiver. Loads are started from onResume, the receiver and the retry
 * button, and each result reaches the screen through renderState. The awaitingNetwork flag is
 * shared by onResume and the receiver so that the first broadcast after registering does not start
 * a second load.
 */
package app.onboarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.soltavia.R;
import eu.soltavia.activities.CreateReportActivity;
import eu.soltavia.activities.ReportActivity;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.utils.MonthlyReportsAdapter;
import eu.soltavia.utils.MonthlyReportsViewModel;
import eu.soltavia.utils.ConnectivityUtils;
import eu.soltavia.utils.IntentFilters;
import eu.soltavia.utils.Report;
import eu.soltavia.utils.Resource;

import java.util.List;

public class MonthlyReportsFragment extends Fragment {
    private MonthlyReportsViewModel viewModel;
    private RecyclerView reportsList;
    private MonthlyReportsAdapter reportsAdapter;
    private LinearLayout emptyStateLayout;
    private LinearLayout errorLayout;
    private TextView loadingText;
    private BroadcastReceiver networkReceiver;
    // True until the first broadcast after registering has been received.
    private boolean awaitingNetwork = true;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_reports, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViewModel();
        registerNetworkReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before any broadcast has arrived this always loads, even offline, and the error state
        // can then show. Once the flag is cleared, an offline resume skips loading and leaves it
        // to the receiver when the network returns.
        if (ConnectivityUtils.isOnline(requireContext()) || awaitingNetwork) {
            viewModel.load();
        }
    }

    @Override
    public void onDestroyView() {
        // This pairs with the registration in onViewCreated, which runs on every view creation, so
        // each view lifetime registers and unregisters once.
        if (networkReceiver != null) {
            requireContext().unregisterReceiver(networkReceiver);
        }
        super.onDestroyView();
    }

    private void bindViews(View view) {
        emptyStateLayout = view.findViewById(R.id.empty_state_layout);
        errorLayout = view.findViewById(R.id.error_layout);
        loadingText = view.findViewById(R.id.loading_text);
        reportsList = view.findViewById(R.id.monthly_reports_recycler_view);

        TextView createReportButton = view.findViewById(R.id.create_report_button);
        createReportButton.setOnClickListener(this::openUsagesReportCreator);

        reportsList.setLayoutManager(new LinearLayoutManager(requireContext()));
        reportsAdapter = new MonthlyReportsAdapter(this::openReport);
        reportsList.setAdapter(reportsAdapter);

        FindAirButton tryAgainAfterErrorButton = view.findViewById(R.id.try_again_after_error_button);
        tryAgainAfterErrorButton.setOnClickListener(this::retryLoad);
    }

    private void initViewModel() {
        // Scoped to this fragment, so the same ViewModel and its loaded data outlive view
        // recreation; the factory supplies the Application the ViewModel is built with.
        viewModel = new ViewModelProvider(this,
                new ViewModelProvider.AndroidViewModelFactory(requireActivity().getApplication()))
                .get(MonthlyReportsViewModel.class);
        observeState();
    }

    private void observeState() {
        // Tied to the view lifecycle, so no state is pushed into views that have been destroyed.
        viewModel.getReports().observe(getViewLifecycleOwner(), this::renderState);
    }

    /**
     * Every handled branch sets all four views, so exactly one of error, loading, empty or list is
     * visible afterwards.
     */
    private void renderState(Resource viewState) {
        switch (viewState.getStatus()) {
            case ERROR -> {
                errorLayout.setVisibility(View.VISIBLE);
                reportsList.setVisibility(View.GONE);
                emptyStateLayout.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
            }
            case LOADING -> {
                loadingText.setVisibility(View.VISIBLE);
                reportsList.setVisibility(View.GONE);
                emptyStateLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
            }
            // Cached data is shown during a reload as well, so the list stays on screen instead of
            // switching to the loading text.
            case RELOADING, SUCCESS -> {
                // Missing data is shown as an error rather than as an empty list.
                if (viewState.getData() == null) {
                    errorLayout.setVisibility(View.VISIBLE);
                    reportsList.setVisibility(View.GONE);
                    emptyStateLayout.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                } else if (((List) viewState.getData()).isEmpty()) {
                    emptyStateLayout.setVisibility(View.VISIBLE);
                    reportsList.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                } else {
                    // The adapter gets new data only here, so the empty and error paths leave the
                    // previous list in it while hidden.
                    reportsAdapter.submitList((List) viewState.getData());
                    reportsList.setVisibility(View.VISIBLE);
                    emptyStateLayout.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                }
            }
            // Any other status changes nothing and keeps the current visibility.
            default -> {
            }
        }
    }

    private void registerNetworkReceiver() {
        // The receiver is created once and reused, so registering again after the view is
        // recreated adds the same instance back.
        if (networkReceiver == null) {
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The first call only clears the flag, because onResume has already loaded;
                    // later calls reload only when the device reports it is online.
                    if (!awaitingNetwork && ConnectivityUtils.isOnline(requireContext())) {
                        viewModel.load();
                    }
                    awaitingNetwork = false;
                }
            };
        }
        requireContext().registerReceiver(networkReceiver, IntentFilters.connectivityChangeFilter);
    }

    private void openUsagesReportCreator(View view) {
        viewModel.logEvent("open_usages_report_creator", null);
        openCreateReport();
    }

    private void openCreateReport() {
        startActivity(new Intent(requireContext(), CreateReportActivity.class));
    }

    private void retryLoad(View view) {
        viewModel.load();
    }

    private void openReport(Report report) {
        // Defaulting a missing flag to 0 keeps the unboxing comparison below from failing on null.
        if (report.getPrivateFlag() == null) {
            report.setPrivateFlag(0);
        }
        Bundle params = new Bundle();
        params.putString("usages_report_id", report.getReportId());
        // Any value below 1 counts as doctor: 0 gives "doctor" and 1 gives "private".
        params.putString("report_type", report.getPrivateFlag() < 1 ? "doctor" : "private");
        viewModel.logEvent("view_usages_report", params);
        Intent intent = new Intent(requireContext(), ReportActivity.class);
        intent.putExtra("eu.soltavia.reportUrlExtra", report.getUrl());
        intent.putExtra("eu.soltavia.reportId", report.getReportId());
        intent.putExtra("eu.soltavia.reportDate", report.getDateCreated());
        // Unlike the creator path, this opens a report that already exists, so the extra is passed
        // as false.
        intent.putExtra("eu.soltavia.isGeneratingReportExtra", false);
        startActivity(intent);
    }
}
