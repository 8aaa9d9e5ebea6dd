/*
 * Shows two tabs, a doctor list and a research page, in one container and switches between them
 * with fading child-fragment transactions when the matching button is tapped. setupTabs runs from
 * onViewCreated. It either reuses the pair restored under the tags "doctor_list" and "research" or
 * adds a new pair with research hidden, and it records the visible tab in selectedTab. Each tap
 * checks selectedTab, so tapping the tab already shown does nothing. Otherwise it hides one
 * fragment, shows the other, highlights the tapped button and updates selectedTab.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import eu.soltavia.R;
import eu.soltavia.utils.ViewUtils;

public class CareFragment extends Fragment {
    /**
     * Mirrors which child fragment is visible; the show methods compare against it to skip
     * redundant transactions, so it must be updated whenever visibility changes.
     */
    private CareFragmentType selectedTab;
    private TextView doctorButton;
    private TextView researchButton;

    /**
     * Resets both buttons to the unselected grey look; styleSelectedButton calls it first and then
     * restyles only the tapped button.
     */
    private void updateButtonColors() {
        doctorButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rect_findair_grey_background_8dp, null));
        doctorButton.setTextColor(getResources().getColor(R.color.findair_grey_light));
        researchButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rect_findair_grey_background_8dp, null));
        researchButton.setTextColor(getResources().getColor(R.color.findair_grey_light));
    }

    private void showDoctorTab(FragmentManager fragmentManager, ResearchFragment researchFragment, DoctorListFragment doctorListFragment, View v) {
        // Guard against re-tapping the current tab: without it a second hide/show transaction
        // would be committed and the button restyled for no change.
        if (selectedTab != CareFragmentType.DOCTOR_FRAGMENT) {
            fragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.anim.animation_fade_in, R.anim.animation_fade_out)
                    .hide(researchFragment)
                    .show(doctorListFragment)
                    .setReorderingAllowed(true)
                    .commit();

            // The listener is attached to doctorButton, so v is that TextView and the cast holds.
            styleSelectedButton((TextView) v);
            selectedTab = CareFragmentType.DOCTOR_FRAGMENT;
        }
    }

    /**
     * Mirror of showDoctorTab with the roles swapped; note the parameter order differs, doctor
     * first, research second.
     */
    private void showResearchTab(FragmentManager fragmentManager, DoctorListFragment doctorListFragment, ResearchFragment researchFragment, View v) {
        if (selectedTab != CareFragmentType.RESEARCH_FRAGMENT) {
            fragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.anim.animation_fade_in, R.anim.animation_fade_out)
                    .hide(doctorListFragment)
                    .show(researchFragment)
                    .setReorderingAllowed(true)
                    .commit();

            styleSelectedButton((TextView) v);
            selectedTab = CareFragmentType.RESEARCH_FRAGMENT;
        }
    }

    /**
     * The restored pair of fragments is reused, or a new pair is created. Both click listeners
     * capture that pair, so taps always act on the fragments attached here.
     */
    private void setupTabs(View view) {
        FragmentManager fragmentManager = getChildFragmentManager();
        DoctorListFragment restoredDoctor = (DoctorListFragment) fragmentManager.findFragmentByTag("doctor_list");
        ResearchFragment restoredResearch = (ResearchFragment) fragmentManager.findFragmentByTag("research");
        // Both tags must be found; if only one is present, restored is false and a fresh pair is
        // built and added.
        boolean restored = restoredDoctor != null && restoredResearch != null;
        DoctorListFragment doctorListFragment = restored ? restoredDoctor : new DoctorListFragment();
        ResearchFragment researchFragment = restored ? restoredResearch : new ResearchFragment();

        if (!restored) {
            // Both tabs live in the same container; the research tab starts hidden
            fragmentManager
                    .beginTransaction()
                    .add(R.id.care_fragment_container_view, researchFragment, "research")
                    .add(R.id.care_fragment_container_view, doctorListFragment, "doctor_list")
                    .hide(researchFragment)
                    .setReorderingAllowed(true)
                    .commit();
        }

        // This must match the visible tab: the doctor list unless a restored research tab is shown.
        selectedTab = restored && !researchFragment.isHidden()
                ? CareFragmentType.RESEARCH_FRAGMENT : CareFragmentType.DOCTOR_FRAGMENT;

        // Buttons are looked up after the transaction is queued; commit is asynchronous, so
        // nothing here depends on the children being attached yet.
        doctorButton = view.findViewById(R.id.doctor_button);
        // The lambda captures the local fragmentManager and fragment pair, so later taps act on
        // those instances rather than on a fresh lookup.
        doctorButton.setOnClickListener(v -> showDoctorTab(fragmentManager, researchFragment, doctorListFragment, v));

        researchButton = view.findViewById(R.id.research_button);
        researchButton.setOnClickListener(v -> showResearchTab(fragmentManager, doctorListFragment, researchFragment, v));
    }

    private void styleSelectedButton(TextView button) {
        updateButtonColors();
        button.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rect_findair_white_8dp, null));
        button.setTextColor(getResources().getColor(R.color.findair_blue_light));
    }

    private enum CareFragmentType {
        DOCTOR_FRAGMENT,
        RESEARCH_FRAGMENT
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_care, container, false);

        View main = view.findViewById(R.id.scroll);
        ViewCompat.setOnApplyWindowInsetsListener(main, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                // Top padding is the status-bar inset plus ViewUtils.dpToPx of 48, recomputed each
                // time insets are dispatched; returning insets unchanged lets children still see
                // them.
                v.setPadding( 0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top + ViewUtils.dpToPx(requireContext(), 48), 0, 0);
                return insets;
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupTabs(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
