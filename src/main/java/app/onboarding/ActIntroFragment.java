/*
 * Shows the intro screen of a survey step. Its continue button hands control back to the hosting
 * ACTSurvey activity, which decides whether to advance or submit.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import eu.soltavia.R;
import eu.soltavia.activities.ACTSurvey;
import eu.soltavia.designlibrary.FindAirButton;

public class ActIntroFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves attaching to the fragment framework, which adds
        // the returned view to container itself.
        View view = inflater.inflate(R.layout.fragment_act_intro, container, false);
        FindAirButton continueButton = view.findViewById(R.id.next);
        continueButton.setOnClickListener(this::onNextClick);
        return view;
    }

    /**
     * The cast throws ClassCastException unless requireActivity() returns an ACTSurvey, so this fragment only
     * works where that cast holds.
     */
    private void onNextClick(View view) {
        ((ACTSurvey) requireActivity()).goNextOrSubmit();
    }
}
