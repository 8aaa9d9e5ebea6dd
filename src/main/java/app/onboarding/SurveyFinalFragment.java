package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import eu.soltavia.R;

/**
 * Last page of the profile survey. ProfileSurvey hides its next button here, so the page's own
 * button closes the survey.
 */
public class SurveyFinalFragment extends Fragment {

    private void onFinishClicked(View view) {
        requireActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_survey_final, container, false);
        v.findViewById(R.id.finish_button).setOnClickListener(this::onFinishClicked);
        return v;
    }
}
