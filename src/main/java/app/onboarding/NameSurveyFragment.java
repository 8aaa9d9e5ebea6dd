/*
 * Collects a name and a binary gender choice for the profile held by the hosting ProfileSurvey
 * activity. onCreateView finishes the activity when that profile is null, and otherwise fills the
 * field and highlights a button if the profile already has a name. Both gender buttons share one
 * click listener that restyles the pair and writes setMale on the profile. isDataReady copies the
 * current text into the profile's name and reports whether the page can proceed, using
 * genderChosen, which is the state linking it to the click handler.
 */
package app.onboarding;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.amazonaws.models.nosql.ProfilesDO;

import eu.soltavia.R;
import eu.soltavia.activities.ProfileSurvey;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.utils.BaseFragment;

public class NameSurveyFragment extends BaseFragment {
    EditText nameField;
    FindAirButton femaleButton;
    FindAirButton maleButton;
    /**
     * Set to true by a button click or when a stored name is restored, and never set back to
     * false, so once true it stays true for this fragment instance.
     */
    boolean genderChosen;

    /**
     * Goes through the OnBackPressedDispatcher, so any registered back callbacks run just as they
     * do for the system back key.
     */
    private void goBack(View view) {
        requireActivity().getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Any view other than maleButton is treated as the female choice. The chosen button gets a
     * white background with blue text and icon, and the other button gets the inverse.
     */
    private void onGenderSelected(ProfilesDO pdo, View view) {
        if (view == maleButton) {
            maleButton.setBackgroundDrawableColor(ContextCompat.getColor(requireContext(), R.color.findair_white));
            maleButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.findair_blue));
            maleButton.setButtonIconTintColor(R.color.findair_blue);
            femaleButton.setBackgroundDrawableColor(ContextCompat.getColor(requireContext(), R.color.findair_blue));
            femaleButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.findair_white));
            femaleButton.setButtonIconTintColor(R.color.findair_white);
        } else {
            femaleButton.setBackgroundDrawableColor(ContextCompat.getColor(requireContext(), R.color.findair_white));
            femaleButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.findair_blue));
            femaleButton.setButtonIconTintColor(R.color.findair_blue);
            maleButton.setBackgroundDrawableColor(ContextCompat.getColor(requireContext(), R.color.findair_blue));
            maleButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.findair_white));
            maleButton.setButtonIconTintColor(R.color.findair_white);
        }
        // True only when maleButton was the clicked view.
        pdo.setMale(view == maleButton);
        genderChosen = true;
    }

    @Override
    public boolean isDataReady() {
        ((ProfileSurvey) requireActivity()).profile.setName(nameField.getText().toString());
        // Whitespace counts as non-empty. For example, name "A" with no button pressed gives
        // false, and after a press gives true.
        return !nameField.getText().toString().isEmpty() && genderChosen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_name_survey, container, false);

        FindAirNavigationBar findAirNavigationBar = v.findViewById(R.id.navigation_bar);
        findAirNavigationBar.setLeftButtonClickListener(this::goBack);
        nameField = v.findViewById(R.id.nameEdit);
        femaleButton = v.findViewById(R.id.msButton);
        maleButton = v.findViewById(R.id.mrButton);

        nameField.setHintTextColor(ContextCompat.getColor(requireContext(), R.color.findair_white));
        // SRC_IN replaces the background's colour with white while keeping its shape.
        nameField.getBackground().setColorFilter(ContextCompat.getColor(requireContext(),
                R.color.findair_white), PorterDuff.Mode.SRC_IN);

        ProfileSurvey activity = (ProfileSurvey) requireActivity();
        ProfilesDO pdo = activity.profile;
        // Without a profile there is nothing to edit. The activity is finished and the view is
        // returned before any gender listener is attached.
        if (pdo == null) {
            activity.finish();
            return v;
        }

        // A stored name is taken to mean the profile was filled before, so gender counts as chosen
        // and getMale picks the highlighted button with the same styling onGenderSelected applies.
        if (pdo.getName() != null) {
            genderChosen = true;
            nameField.setText(pdo.getName());
            if (pdo.getMale()) {
                maleButton.setBackgroundDrawableColor(ContextCompat.getColor(requireContext(), R.color.findair_white));
                maleButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.findair_blue));
                maleButton.setButtonIconTintColor(R.color.findair_blue);
                femaleButton.setBackgroundDrawableColor(ContextCompat.getColor(requireContext(), R.color.findair_blue));
                femaleButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.findair_white));
                femaleButton.setButtonIconTintColor(R.color.findair_white);
            } else {
                femaleButton.setBackgroundDrawableColor(ContextCompat.getColor(requireContext(), R.color.findair_white));
                femaleButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.findair_blue));
                femaleButton.setButtonIconTintColor(R.color.findair_blue);
                maleButton.setBackgroundDrawableColor(ContextCompat.getColor(requireContext(), R.color.findair_blue));
                maleButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.findair_white));
                maleButton.setButtonIconTintColor(R.color.findair_white);
            }
        }

        // pdo is captured here, so every later click writes to the profile object the activity
        // held when the view was created.
        View.OnClickListener onClickListener = view -> onGenderSelected(pdo, view);

        femaleButton.setOnClickListener(onClickListener);
        maleButton.setOnClickListener(onClickListener);

        return v;
    }
}
