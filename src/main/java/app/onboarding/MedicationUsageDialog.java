package app.onboarding;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.utils.DateFormatProvider;
import eu.soltavia.utils.TimedEntry;

import java.util.Locale;

public class MedicationUsageDialog extends BottomSheetDialogFragment {
    private String medicationName;
    private Long reminderTime;
    private Integer iconResId;
    private UsageChoiceListener listener;
    private TimedEntry.MedicationEntry.EntryStatus status;
    private FindAirButton takenButton;
    private FindAirButton skippedButton;
    private String medicationId;

    public interface UsageChoiceListener {
        void onUsageChosen(String medicationId, TimedEntry.MedicationEntry.EntryStatus status);
    }

    public static MedicationUsageDialog newInstance(String medicationId, String name, Integer iconResId, Long reminderTime, TimedEntry.MedicationEntry.EntryStatus status, UsageChoiceListener listener) {
        MedicationUsageDialog dialog = new MedicationUsageDialog();
        dialog.medicationId = medicationId;
        dialog.medicationName = name;
        dialog.iconResId = iconResId;
        dialog.reminderTime = reminderTime;
        dialog.status = status;
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_edit_planned_usage, container, false);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        ImageView medicationIcon = view.findViewById(R.id.medication_icon);
        TextView medicationNameText = view.findViewById(R.id.medication_name);
        TextView medicationReminderTime = view.findViewById(R.id.reminder_time_text);
        takenButton = view.findViewById(R.id.taken_button);
        skippedButton = view.findViewById(R.id.skipped_button);
        FindAirButton saveButton = view.findViewById(R.id.save_button);
        FindAirButton closeButton = view.findViewById(R.id.close_button);

        medicationIcon.setImageResource(iconResId);
        medicationNameText.setText(medicationName);
        medicationReminderTime.setText(DateFormatProvider.getTimeFormat(requireContext(), Locale.getDefault()).format(reminderTime));

        updateStatusButtons(status, view.getResources());

        takenButton.setOnClickListener(this::onTakenClicked);
        skippedButton.setOnClickListener(this::onSkippedClicked);
        saveButton.setOnClickListener(this::onSaveClicked);
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void onTakenClicked(View view) {
        status = TimedEntry.MedicationEntry.EntryStatus.TAKEN;
        updateStatusButtons(status, view.getResources());
    }

    private void onSkippedClicked(View view) {
        status = TimedEntry.MedicationEntry.EntryStatus.SKIPPED;
        updateStatusButtons(status, view.getResources());
    }

    private void onSaveClicked(View view) {
        listener.onUsageChosen(medicationId, status);
        dismiss();
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void updateStatusButtons(TimedEntry.MedicationEntry.EntryStatus status, Resources resources) {
        switch (status) {
            case TAKEN:
                takenButton.setBackgroundDrawableColor(resources.getColor(R.color.findair_green_background));
                takenButton.setTextColor(resources.getColor(R.color.findair_green));
                takenButton.setButtonIconTintColor(R.color.findair_green);

                skippedButton.setBackgroundDrawableColor(resources.getColor(R.color.neutral_50));
                skippedButton.setTextColor(resources.getColor(R.color.neutral_500));
                skippedButton.setButtonIconTintColor(R.color.neutral_500);
                break;
            case SKIPPED:
                skippedButton.setBackgroundDrawableColor(resources.getColor(R.color.findair_red_background));
                skippedButton.setTextColor(resources.getColor(R.color.findair_red));
                skippedButton.setButtonIconTintColor(R.color.findair_red);

                takenButton.setBackgroundDrawableColor(resources.getColor(R.color.neutral_50));
                takenButton.setTextColor(resources.getColor(R.color.neutral_500));
                takenButton.setButtonIconTintColor(R.color.neutral_500);
                break;
            case PLANNED:
                takenButton.setBackgroundDrawableColor(resources.getColor(R.color.neutral_50));
                takenButton.setTextColor(resources.getColor(R.color.neutral_500));
                takenButton.setButtonIconTintColor(R.color.neutral_500);

                skippedButton.setBackgroundDrawableColor(resources.getColor(R.color.neutral_50));
                skippedButton.setTextColor(resources.getColor(R.color.neutral_500));
                skippedButton.setButtonIconTintColor(R.color.neutral_500);
                break;
        }
    }
}
