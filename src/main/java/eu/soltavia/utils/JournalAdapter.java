/*
 * Shows a journal in a RecyclerView that mixes two kinds of TimedEntry. ReminderEntry rows use the
 * usage layout with swipe-to-delete. MedicationEntry rows use the reminder layout and show a
 * planned, taken or skipped state. ListAdapter diffs each submitted list with JournalDiffCallback,
 * which first matches rows of the same kind by id and then compares the fields those rows display.
 * getItemViewType picks 0 or 1, onCreateViewHolder inflates the layout for that number, and
 * onBindViewHolder casts both the holder and the entry to match. Clicks are forwarded to the
 * optional listeners given to the constructor.
 */
package eu.soltavia.utils;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;

import eu.soltavia.R;

import java.util.Objects;

import java.util.Locale;

public class JournalAdapter extends ListAdapter<TimedEntry, RecyclerView.ViewHolder> {

    private final UsageDeleteListener usageListener;
    private final ReminderClickListener reminderListener;

    /**
     * Either listener may be null; clicks then still update the row but notify no one.
     */
    public JournalAdapter(UsageDeleteListener usageListener, ReminderClickListener reminderListener) {
        super(new JournalDiffCallback());
        this.usageListener = usageListener;
        this.reminderListener = reminderListener;
    }

    /**
     * A ReminderEntry is type 0. Every other entry is type 1 and is later cast to MedicationEntry,
     * so any other TimedEntry subclass would throw in onBindViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        TimedEntry entry = getItem(position);
        if (entry instanceof TimedEntry.ReminderEntry) {
            return 0;
        }
        return 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // These numbers must match getItemViewType: 0 inflates the usage layout and 1 inflates the
        // reminder layout.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_medication_usage_journal, parent, false);
            return new UsageViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_medication_reminder_journal, parent, false);
            return new ReminderViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TimedEntry entry = getItem(position);
        // The type is recomputed from the same item, so the casts below always match the holder
        // that was created for that type.
        int viewType = getItemViewType(position);
        if (viewType == 0) {
            bindUsage((UsageViewHolder) holder, (TimedEntry.ReminderEntry) entry);
        } else {
            bindReminder((ReminderViewHolder) holder, (TimedEntry.MedicationEntry) entry);
        }
    }

    /**
     * Sets the drug icon and the formatted time, then rewires both click handlers on every bind. A
     * recycled holder therefore acts on the entry it currently shows, not on an earlier one.
     */
    private void bindUsage(UsageViewHolder holder, TimedEntry.ReminderEntry entry) {
        // getDrugIconResId() is passed as a drawable resource ID, so it must hold one.
        holder.medicationIcon.setImageResource(entry.getDrugIconResId());
        String time = DateFormatProvider.getTimeFormat(holder.itemView.getContext(), Locale.getDefault()).format(entry.getTimestamp());
        holder.timeText.setText(time);
        holder.usageLayout.setOnClickListener(v -> toggleSwipe(holder, v));
        holder.deleteButton.setOnClickListener(v -> onUsageDelete(entry, holder, v));
    }

    /**
     * Opens the swipe layout if it is closed and closes it otherwise, with animation in both
     * cases. The clicked view is not used.
     */
    private static void toggleSwipe(UsageViewHolder holder, View v) {
        if (holder.swipeLayout.isClosed()) {
            holder.swipeLayout.open(true);
        } else {
            holder.swipeLayout.close(true);
        }
    }

    /**
     * The listener is told first and the row is closed afterwards. With no listener, the delete
     * tap only closes the row.
     */
    private void onUsageDelete(TimedEntry.ReminderEntry entry, UsageViewHolder holder, View v) {
        if (usageListener != null) {
            usageListener.onDelete(entry);
        }
        holder.swipeLayout.close(true);
    }

    /**
     * TAKEN and SKIPPED get a filled grey card and the drug icon, plus either a green tick or a
     * red cross. Any other status, including null, gets the dashed planned style with the
     * notification icon. Both branches set the same set of view properties, so a recycled holder
     * never keeps the previous row's look.
     */
    private void bindReminder(ReminderViewHolder holder, TimedEntry.MedicationEntry entry) {
        Resources res = holder.itemView.getResources();
        TimedEntry.MedicationEntry.EntryStatus status = entry.getStatus();
        if (status == TimedEntry.MedicationEntry.EntryStatus.TAKEN ||
                status == TimedEntry.MedicationEntry.EntryStatus.SKIPPED) {
            holder.container.setBackgroundResource(R.drawable.rect_findair_grey_background_8dp);
            // getDrugIconResId() is used as a drawable resource ID here.
            holder.medicationIcon.setImageResource(entry.getDrugIconResId());
            holder.reminderTimeText.setTextColor(ResourcesCompat.getColor(res, R.color.findair_grey_dark, null));

            if (status == TimedEntry.MedicationEntry.EntryStatus.TAKEN) {
                holder.reminderStateText.setText(R.string.taken);
                holder.reminderStateText.setTextColor(res.getColor(R.color.findair_green));
                holder.reminderStateIcon.setImageResource(R.drawable.ic_tick_bold);
                holder.reminderStateIcon.setColorFilter(ResourcesCompat.getColor(res, R.color.findair_green, null));
                holder.reminderStateLayout.setBackgroundResource(R.drawable.rect_findair_green_background_16dp);
            } else {
                holder.reminderStateText.setText(R.string.skipped);
                holder.reminderStateText.setTextColor(res.getColor(R.color.findair_red));
                holder.reminderStateIcon.setImageResource(R.drawable.ic_cross_bold);
                holder.reminderStateIcon.setColorFilter(ResourcesCompat.getColor(res, R.color.findair_red, null));
                holder.reminderStateLayout.setBackgroundResource(R.drawable.rect_findair_red_background_16dp);
            }
        } else {
            holder.container.setBackgroundResource(R.drawable.rect_transparent_stroke_findair_grey_light_8dp_dashed_1dp);
            holder.medicationIcon.setImageResource(R.drawable.ic_notification);
            holder.reminderTimeText.setTextColor(ResourcesCompat.getColor(res, R.color.findair_grey_light, null));
            holder.reminderStateText.setText(R.string.planned);
            holder.reminderStateText.setTextColor(res.getColor(R.color.findair_grey_light));
            holder.reminderStateIcon.setImageResource(R.drawable.loading_circle_1);
            holder.reminderStateIcon.setColorFilter(ResourcesCompat.getColor(res, R.color.findair_grey_light, null));
            holder.reminderStateLayout.setBackgroundResource(R.drawable.rect_findair_grey_background_16dp);
        }
        // The time is formatted with the default locale each time the row is bound, so a locale
        // change shows up on the next bind.
        String time = DateFormatProvider.getTimeFormat(holder.itemView.getContext(), Locale.getDefault()).format(entry.getTimestamp());
        holder.reminderTimeText.setText(time);
        // The format string receives the dose number (second) first, then the dose count (first).
        holder.dosageText.setText(res.getString(R.string.dose_number_out_of_number, entry.getDoseCountAndNumber().second, entry.getDoseCountAndNumber().first));
        // The lambda captures the bound entry, so the listener receives the MedicationEntry
        // currently shown in this row.
        holder.container.setOnClickListener(v -> onReminderClick(entry, v));
    }

    private void onReminderClick(TimedEntry.MedicationEntry entry, View v) {
        if (reminderListener != null) {
            reminderListener.onClick(entry);
        }
    }

    public interface UsageDeleteListener {
        void onDelete(TimedEntry.ReminderEntry entry);
    }

    public interface ReminderClickListener {
        void onClick(TimedEntry.MedicationEntry entry);
    }

    /**
     * View references are looked up once per holder and reused on every bind.
     */
    public static class UsageViewHolder extends RecyclerView.ViewHolder {
        SwipeRevealLayout swipeLayout;
        LinearLayout usageLayout;
        LinearLayout deleteButton;
        ImageView medicationIcon;
        TextView timeText;

        public UsageViewHolder(View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipe_reveal_layout);
            usageLayout = itemView.findViewById(R.id.usage_layout);
            deleteButton = itemView.findViewById(R.id.delete_button);
            medicationIcon = itemView.findViewById(R.id.medication_icon);
            timeText = itemView.findViewById(R.id.usage_time_text);
        }
    }

    public static class ReminderViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        LinearLayout reminderStateLayout;
        ImageView medicationIcon;
        ImageView reminderStateIcon;
        TextView reminderTimeText;
        TextView dosageText;
        TextView reminderStateText;

        public ReminderViewHolder(View itemView) {
            super(itemView);
            // The inflated root itself serves as the container, so the reminder layout's root must
            // be a LinearLayout or this cast throws.
            container = (LinearLayout)itemView;
            reminderStateLayout = itemView.findViewById(R.id.reminder_state_layout);
            medicationIcon = itemView.findViewById(R.id.medication_icon);
            reminderStateIcon = itemView.findViewById(R.id.reminder_state_icon);
            reminderTimeText = itemView.findViewById(R.id.reminder_time_text);
            dosageText = itemView.findViewById(R.id.dosage_text_view);
            reminderStateText = itemView.findViewById(R.id.reminder_state_text);
        }
    }

    /**
     * Tells ListAdapter which rows are the same item and whether their visible content changed. An
     * entry is never the same item as, or equal in content to, an entry of the other kind.
     */
    public static class JournalDiffCallback extends DiffUtil.ItemCallback<TimedEntry> {
        /**
         * For a ReminderEntry only the timestamp and icon are compared, so a change to any other
         * field does not trigger a rebind. For a MedicationEntry every displayed field is
         * compared, including status and the dose pair.
         */
        @Override
        public boolean areContentsTheSame(@NonNull TimedEntry oldItem, @NonNull TimedEntry newItem) {
            if (oldItem instanceof TimedEntry.ReminderEntry && newItem instanceof TimedEntry.ReminderEntry) {
                TimedEntry.ReminderEntry reminderEntry = (TimedEntry.ReminderEntry) oldItem;
                TimedEntry.ReminderEntry reminderEntryNew = (TimedEntry.ReminderEntry) newItem;
                return Objects.equals(reminderEntry.getTimestamp(), reminderEntryNew.getTimestamp()) &&
                        Objects.equals(reminderEntry.getDrugIconResId(), reminderEntryNew.getDrugIconResId());
            } else if (oldItem instanceof TimedEntry.MedicationEntry && newItem instanceof TimedEntry.MedicationEntry) {
                TimedEntry.MedicationEntry medicationEntry = (TimedEntry.MedicationEntry) oldItem;
                TimedEntry.MedicationEntry medicationEntryNew = (TimedEntry.MedicationEntry) newItem;
                return Objects.equals(medicationEntry.getDrugName(), medicationEntryNew.getDrugName()) &&
                        Objects.equals(medicationEntry.getTimestamp(), medicationEntryNew.getTimestamp()) &&
                        Objects.equals(medicationEntry.getDrugIconResId(), medicationEntryNew.getDrugIconResId()) &&
                        Objects.equals(medicationEntry.getDoseCountAndNumber(), medicationEntryNew.getDoseCountAndNumber()) &&
                        Objects.equals(medicationEntry.getStatus(), medicationEntryNew.getStatus());
            }
            // Mixed kinds are reported as different content.
            return false;
        }

        /**
         * Objects.equals treats two null ids as equal, so two entries with null ids count as the
         * same item.
         */
        @Override
        public boolean areItemsTheSame(@NonNull TimedEntry oldItem, @NonNull TimedEntry newItem) {
            if (oldItem instanceof TimedEntry.ReminderEntry && newItem instanceof TimedEntry.ReminderEntry) {
                TimedEntry.ReminderEntry reminderEntry = (TimedEntry.ReminderEntry) oldItem;
                TimedEntry.ReminderEntry reminderEntryNew = (TimedEntry.ReminderEntry) newItem;
                // Identity is the puff id for ReminderEntry and the reminder id for MedicationEntry.
                // Duplicates within one list make rows count as the same item.
                return Objects.equals(reminderEntry.getPuffId(), reminderEntryNew.getPuffId());
            } else if (oldItem instanceof TimedEntry.MedicationEntry && newItem instanceof TimedEntry.MedicationEntry) {
                TimedEntry.MedicationEntry medicationEntry = (TimedEntry.MedicationEntry) oldItem;
                TimedEntry.MedicationEntry medicationEntryNew = (TimedEntry.MedicationEntry) newItem;
                return Objects.equals(medicationEntry.getReminderId(), medicationEntryNew.getReminderId());
            }
            // An entry of one kind never matches an entry of the other kind, even with equal ids.
            return false;
        }
    }
}
