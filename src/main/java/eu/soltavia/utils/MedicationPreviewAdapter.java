/*
 * Binds each schedule entry to a card with a bottle image filled in proportion to doses left,
 * today's count, a doses-left label, a device row and reminder chips. The device row depends on
 * the secondary device type and variant saved in Prefs and appears only for active entries.
 * Reminder times are shown by a nested ReminderDateAdapter laid out as chips. Card taps, taps on
 * the reminder chips, the device button and the device row each call one listener method.
 */
package eu.soltavia.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.bumptech.glide.Glide;

import eu.soltavia.R;

/**
 * Shows one card per ScheduleEntry. List updates are diffed by MedicationDiffCallback, and every tap is
 * passed to the listener given at construction.
 */
public class MedicationPreviewAdapter extends ListAdapter<ScheduleEntry, MedicationPreviewAdapter.MedicationViewHolder> {

    private final MedicationActionListener listener;

    public MedicationPreviewAdapter(MedicationActionListener listener) {
        super(new MedicationDiffCallback());
        this.listener = listener;
    }

    @Override
    public MedicationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view to the parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_medication_preview, parent, false);
        return new MedicationViewHolder(view);
    }

    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    @Override
    public void onBindViewHolder(MedicationViewHolder holder, int position) {
        ScheduleEntry drug = getItem(position);
        holder.bottleImage.setImageResource(drug.getDrugImage());
        // Drawable levels run from 0 to 10000, so the level is the remaining share of doses scaled
        // to that range. For example, 30 remaining of 120 gives 0.25 × 10000 = 2500.
        holder.bottleImage.getDrawable().setLevel((int) ((double) drug.getRemainingDoses() / (double) drug.getMaxDoses() * 10000d));
        holder.drugName.setText(drug.getDrugName());
        holder.medicationType.setText(drug.getDrugType());
        holder.todayUsages.setText(String.valueOf(drug.getTakenToday()));
        holder.usagesLeft.setText(holder.itemView.getResources().getString(R.string.number_out_of_number, drug.getRemainingDoses(), drug.getMaxDoses()));
        // Listeners are set again on every bind because recycled holders would otherwise keep the
        // previous entry's lambdas.
        holder.addDeviceButton.setOnClickListener(v -> handleDeviceClick(drug, v));
        holder.deviceLayout.setOnClickListener(this::handleAddDeviceClick);

        // The title is built from Prefs, not from the entry, so every active card shows the same
        // device.
        String deviceName = buildDeviceTitle(holder.itemView.getContext());
        // The device row is shown only for an active entry when both device type and variant are
        // stored; otherwise the add-device button shows instead.
        if (drug.isActive() && deviceName != null) {
            holder.addDeviceButton.setVisibility(View.GONE);
            Glide.with(holder.itemView.getContext())
                    .load(Prefs.getDeviceDrawable(
                            Prefs.getSecondaryDeviceType(holder.itemView.getContext()),
                            Prefs.getSecondaryDeviceVariant(holder.itemView.getContext())))
                    .into(holder.deviceImage);
            holder.deviceName.setText(deviceName);
            holder.deviceLayout.setVisibility(View.VISIBLE);
        } else {
            holder.deviceLayout.setVisibility(View.GONE);
            holder.addDeviceButton.setVisibility(View.VISIBLE);
        }

        if (drug.getTimestamps().isEmpty()) {
            holder.noRemindersText.setVisibility(View.VISIBLE);
            holder.remindersList.setVisibility(View.GONE);
        } else {
            // Each bind creates a new chip adapter and a new layout manager for the nested list,
            // and the adapter is given the entry's timestamps.
            ReminderDateAdapter dateAdapter = new ReminderDateAdapter();
            holder.remindersList.setAdapter(dateAdapter);
            dateAdapter.submitList(drug.getTimestamps());
            holder.remindersList.setVisibility(View.VISIBLE);
            // Scrolling is turned off so the chips do not scroll inside the card.
            holder.remindersList.setLayoutManager(ChipsLayoutManager.newBuilder(holder.itemView.getContext())
                    .setChildGravity(3)
                    .setScrollingEnabled(false)
                    .setGravityResolver(i -> rowCount(i))
                    .setOrientation(1)
                    .setRowStrategy(1)
                    .withLastRow(true)
                    .build());
            // Touches on the chips would not reach the card's click listener, so lifting a finger
            // over them counts as a card tap.
            holder.remindersList.setOnTouchListener((v, event) -> handleRemindersTouch(drug, v, event));
            holder.noRemindersText.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(v -> handleItemClick(drug, v));
    }

    /**
     * Returns null unless both type and variant are stored. Otherwise it returns the base device
     * name followed by the name of the type; a type not listed in the switch gets the base name
     * alone.
     */
    private String buildDeviceTitle(Context context) {
        IntentFilters.InhalerType type = Prefs.getSecondaryDeviceType(context);
        IntentFilters.InhalerColor color = Prefs.getSecondaryDeviceVariant(context);

        if (type != null && color != null) {
            String deviceTitle = context.getString(R.string.findair_one);
            switch (type) {
                case PMDI:
                    deviceTitle += " " + context.getString(R.string.pmdi);
                    break;
                case ELLIPTA:
                    deviceTitle += " " + context.getString(R.string.ellipta);
                    break;
                case TURBUHALER:
                    deviceTitle += " " + context.getString(R.string.turbuhaler);
                    break;
                case EASYHALER:
                    deviceTitle += " " + context.getString(R.string.easyhaler);
                    break;
                case DISKUS:
                    deviceTitle += " " + context.getString(R.string.diskus);
                    break;
            }
            return deviceTitle;
        }
        return null;
    }

    /**
     * Ignores the remaining width and always returns 3.
     */
    private static int rowCount(int remainingViewWidth) {
        return 3;
    }

    private boolean handleRemindersTouch(ScheduleEntry drug, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            listener.onItemClick(drug);
        }
        // Returning false leaves the event unconsumed, so the nested list still handles the touch.
        return false;
    }

    private void handleItemClick(ScheduleEntry drug, View v) {
        listener.onItemClick(drug);
    }

    private void handleDeviceClick(ScheduleEntry drug, View v) {
        listener.onDeviceClick(drug);
    }

    private void handleAddDeviceClick(View v) {
        listener.onAddDeviceClick();
    }

    public interface MedicationActionListener {

        void onItemClick(ScheduleEntry drug);

        void onDeviceClick(ScheduleEntry drug);

        void onAddDeviceClick();
    }

    /**
     * Looks up every child view once per holder so binding does not search the view tree again.
     */
    public static class MedicationViewHolder extends RecyclerView.ViewHolder {
        TextView drugName;
        TextView medicationType;
        TextView todayUsages;
        TextView usagesLeft;
        RecyclerView remindersList;
        TextView noRemindersText;
        TextView addDeviceButton;
        TextView deviceName;
        ImageView deviceImage;
        ImageView bottleImage;
        LinearLayout deviceLayout;

        public MedicationViewHolder(View itemView) {
            super(itemView);

            drugName = itemView.findViewById(R.id.drugNameTV);
            medicationType = itemView.findViewById(R.id.medication_type);
            todayUsages = itemView.findViewById(R.id.todayUsagesTV);
            usagesLeft = itemView.findViewById(R.id.usagesLeftTV);
            noRemindersText = itemView.findViewById(R.id.noRemindersTV);
            addDeviceButton = itemView.findViewById(R.id.add_device_button);
            deviceName = itemView.findViewById(R.id.device_name);
            bottleImage = itemView.findViewById(R.id.bottleIV);
            deviceImage = itemView.findViewById(R.id.device_image);
            remindersList = itemView.findViewById(R.id.remindersRV);
            deviceLayout = itemView.findViewById(R.id.medication_device_layout);
        }
    }

    /**
     * b matches two items by getDrugId alone. a compares every shown field, and compares the
     * timestamps in order, element by element.
     */
    private static class MedicationDiffCallback extends DiffUtil.ItemCallback<ScheduleEntry> {
        @Override
        public boolean areItemsTheSame(ScheduleEntry oldItem, ScheduleEntry newItem) {
            return oldItem.getDrugId() == newItem.getDrugId();
        }

        @Override
        public boolean areContentsTheSame(ScheduleEntry oldItem, ScheduleEntry newItem) {
            // The sizes are compared first, so the loop's get(i) stays within both lists.
            boolean equalTimestamps = oldItem.getTimestamps().size() == newItem.getTimestamps().size();
            if (equalTimestamps) {
                for (int i = 0; i < oldItem.getTimestamps().size(); i++) {
                    if (!oldItem.getTimestamps().get(i).equals(newItem.getTimestamps().get(i))) {
                        equalTimestamps = false;
                        break;
                    }
                }
            }

            return oldItem.getDrugName().equals(newItem.getDrugName()) &&
                    oldItem.getDrugType().equals(newItem.getDrugType()) &&
                    oldItem.isActive() == newItem.isActive() &&
                    oldItem.getTakenToday() == newItem.getTakenToday() &&
                    oldItem.getRemainingDoses() == newItem.getRemainingDoses() &&
                    oldItem.getMaxDoses() == newItem.getMaxDoses() &&
                    equalTimestamps;
        }
    }
}
