/*
 * setupTabs runs from onViewCreated and either reuses the two child fragments that the child
 * FragmentManager restored under the tags "statistics" and "reports", or adds fresh ones, then
 * derives selectedTab from which one is hidden. Each tab button's click goes to showTab, which
 * fades between the two fragments and restyles the buttons. The root view pads its top for the
 * status bar.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import eu.soltavia.R;
import eu.soltavia.utils.ViewUtils;

/**
 * Home's trends tab. Like CareFragment, it hosts two child tabs in one container, statistics and
 * monthly reports, and swaps them with a fade. selectedTab records which tab is showing so that
 * tapping it again is ignored.
 */
public class TrendsFragment extends Fragment {
    /**
     * Null until setupTabs runs; after that, every tab change updates it.
     */
    private TrendsFragmentType selectedTab;
    private TextView statisticsButton;
    private TextView reportsButton;

    /**
     * Resets both buttons to the unselected grey look; styleSelectedButton calls it first and then
     * highlights a single button.
     */
    private void updateButtonColors() {
        statisticsButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rect_findair_grey_background_8dp, null));
        statisticsButton.setTextColor(getResources().getColor(R.color.findair_grey_light));
        reportsButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rect_findair_grey_background_8dp, null));
        reportsButton.setTextColor(getResources().getColor(R.color.findair_grey_light));
    }

    private void showTab(FragmentManager fragmentManager, Fragment hidden, Fragment shown, TrendsFragmentType tab, View v) {
        // A tap on the tab already showing starts no transaction and changes no styling.
        if (selectedTab != tab) {
            fragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.anim.animation_fade_in, R.anim.animation_fade_out)
                    .hide(hidden)
                    .show(shown)
                    .setReorderingAllowed(true)
                    .commit();

            // v is the clicked button; both listeners are set on TextViews, so the cast holds.
            styleSelectedButton((TextView) v);
            selectedTab = tab;
        }
    }

    private void setupTabs(View view) {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment restoredStatistics = fragmentManager.findFragmentByTag("statistics");
        Fragment restoredReports = fragmentManager.findFragmentByTag("reports");
        // The restored fragments are reused only when both tags are found.
        boolean restored = restoredStatistics != null && restoredReports != null;
        Fragment statisticsFragment = restored ? restoredStatistics : new StatisticsFragment();
        Fragment reportsFragment = restored ? restoredReports : new MonthlyReportsFragment();

        // Both tabs live in the same container; the reports tab starts hidden
        if (!restored) {
            // Reports is added first and statistics second, in the same container; hiding reports
            // leaves statistics showing on first creation.
            fragmentManager
                    .beginTransaction()
                    .add(R.id.trends_fragment_container_view, reportsFragment, "reports")
                    .add(R.id.trends_fragment_container_view, statisticsFragment, "statistics")
                    .hide(reportsFragment)
                    .setReorderingAllowed(true)
                    .commit();
        }
        // After a rotation with reports showing, reportsFragment.isHidden() is false, so
        // REPORTS_FRAGMENT is chosen; on first creation restored is false and the result is always
        // STATISTICS_FRAGMENT.
        selectedTab = (restored && !reportsFragment.isHidden()) ? TrendsFragmentType.REPORTS_FRAGMENT : TrendsFragmentType.STATISTICS_FRAGMENT;

        statisticsButton = view.findViewById(R.id.statistics_button);
        statisticsButton.setOnClickListener(v -> showTab(fragmentManager, reportsFragment, statisticsFragment, TrendsFragmentType.STATISTICS_FRAGMENT, v));

        reportsButton = view.findViewById(R.id.reports_button);
        reportsButton.setOnClickListener(v -> showTab(fragmentManager, statisticsFragment, reportsFragment, TrendsFragmentType.REPORTS_FRAGMENT, v));
        // Only a restored reports tab is restyled here; otherwise the statistics button keeps the
        // look set in the layout.
        if (selectedTab == TrendsFragmentType.REPORTS_FRAGMENT) {
            styleSelectedButton(reportsButton);
        }
    }

    private void styleSelectedButton(TextView button) {
        updateButtonColors();
        button.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rect_findair_white_8dp, null));
        button.setTextColor(getResources().getColor(R.color.findair_blue_light));
    }

    private enum TrendsFragmentType {
        STATISTICS_FRAGMENT,
        REPORTS_FRAGMENT
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trends, container, false);

        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            // The top padding is the status bar height plus 48 dp: with a 48 px status bar at
            // density 2, it is 48 + 96 = 144 px.
            v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top + ViewUtils.dpToPx(requireContext(), 48), 0, 0);
            return insets;
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the view exists, since setupTabs looks up the buttons in it and adds the
        // children to its container.
        setupTabs(view);
    }
}
