package app.onboarding;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import eu.soltavia.R;
import eu.soltavia.activities.ProfileSurvey;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.utils.BaseFragment;

import app.form.AlertDialogBuilder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BirthdaySurveyFragment extends BaseFragment {
    EditText birthdayField;

    @Override
    public boolean isDataReady() {
        if (birthdayField.getText().toString().equals(getString(R.string.date_format)))
            return false;

        return true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getView() != null) {
            Calendar calendar = Calendar.getInstance();
            birthdayField.setInputType(0);
            birthdayField.getBackground().setColorFilter(ContextCompat.getColor(requireActivity(), R.color.findair_white), PorterDuff.Mode.SRC_IN);

            if (((ProfileSurvey) requireActivity()).profile != null && ((ProfileSurvey) requireActivity()).profile.getBirthdate() != null)
                birthdayField.setText(DateFormat.getDateInstance(3).format(new Date(Math.round(((ProfileSurvey) requireActivity()).profile.getBirthdate())) ));

            birthdayField.setOnClickListener(v -> showDatePicker(calendar, v));
        }
    }

    private void showDatePicker(Calendar calendar, View view) {
        if (!this.birthdayField.getText().toString().equals(getString(R.string.date_format))) {
            try {
                DateFormat format = DateFormat.getDateInstance(3);
                if (format instanceof SimpleDateFormat) {
                    Calendar yearStart = Calendar.getInstance();
                    yearStart.add(Calendar.YEAR, -100);
                    ((SimpleDateFormat) format).set2DigitYearStart(yearStart.getTime());
                }
                calendar.setTime(format.parse(this.birthdayField.getText().toString()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        final DatePicker datePicker = (DatePicker) getLayoutInflater().inflate(R.layout.birthday_date_picker, null);
        datePicker.setDescendantFocusability(393216);

        Calendar minCalendar = Calendar.getInstance();
        minCalendar.add(Calendar.YEAR, -100);
        datePicker.setMinDate(minCalendar.getTimeInMillis());
        datePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        new AlertDialogBuilder(requireContext())
                .setTitle("Select your birthdate")
                .setMessage("Please pick appropriate day, month, and year.")
                .setView(datePicker)
                .setPositiveButton(R.string.ok, alertDialogDialog -> onDateSelected(datePicker, alertDialogDialog))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void onDateSelected(DatePicker datePicker, AlertDialogBuilder dialog) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());

        ((ProfileSurvey) requireActivity()).profile.setBirthdate((double) calendar.getTimeInMillis());
        birthdayField.setText(DateFormat.getDateInstance(3).format(calendar.getTime()));
        dialog.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_birthday_survey, container, false);

        ((FindAirNavigationBar) view.findViewById(R.id.navigation_bar)).setLeftButtonClickListener(this::onBackClicked);
        birthdayField = (EditText) view.findViewById(R.id.birthdayEditText);

        return view;
    }

    private void onBackClicked(View view) {
        requireActivity().getOnBackPressedDispatcher().onBackPressed();
    }
}
