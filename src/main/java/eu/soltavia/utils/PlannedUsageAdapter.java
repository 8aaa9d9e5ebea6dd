/*
 * Lists planned reminders as swipeable rows. Each item pairs a ReminderDO with a Calendar time and
 * an Integer dose, and a row shows the formatted time and the dose. Tapping the row body opens or
 * closes the swipe to reveal delete and edit buttons. Those buttons pass the reminder to the
 * listeners supplied at construction and then close the swipe. PlannedUsageDiffCallback identifies
 * rows by reminder id and treats a row as unchanged when the hour, minute and dose match, so the
 * Calendar's date fields play no part.
 */
package eu.soltavia.utils;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.models.nosql.ReminderDO;
import com.chauthai.swipereveallayout.SwipeRevealLayout;

import eu.soltavia.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class PlannedUsageAdapter
        extends ListAdapter<Map.Entry<ReminderDO, Pair<Calendar, Integer>>,
        PlannedUsageAdapter.PlannedUsageViewHolder> {

    /**
     * As called by this adapter, pos receives the adapter's item count at the moment of the tap.
     */
    public interface ReminderDeleteListener {
        void onDelete(ReminderDO usage, int pos);
    }

    public interface ReminderEditListener {
        void onEdit(ReminderDO source);
    }

    private final ReminderDeleteListener deleteListener;
    private final ReminderEditListener editListener;


    public PlannedUsageAdapter(ReminderDeleteListener deleteListener,
                               ReminderEditListener editListener) {
        super(new PlannedUsageDiffCallback());
        this.deleteListener = deleteListener;
        this.editListener = editListener;
    }

    public static class PlannedUsageViewHolder extends RecyclerView.ViewHolder {
        SwipeRevealLayout swipeLayout;
        LinearLayout reminderLayout;
        LinearLayout deleteButton;
        LinearLayout editButton;
        TextView timeView;
        TextView doseView;

        public PlannedUsageViewHolder(@NonNull View itemView) {
            super(itemView);
            // The inflated root must itself be a SwipeRevealLayout; a layout with any other root
            // makes this cast throw ClassCastException.
            swipeLayout = (SwipeRevealLayout) itemView;
            reminderLayout = itemView.findViewById(R.id.reminder_layout);
            deleteButton = itemView.findViewById(R.id.delete_reminder_button);
            editButton = itemView.findViewById(R.id.edit_reminder_button);
            timeView = itemView.findViewById(R.id.time_text_view);
            doseView = itemView.findViewById(R.id.dose_text_view);
        }
    }


    @NonNull
    @Override
    public PlannedUsageViewHolder
    onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new PlannedUsageViewHolder(
                inflater.inflate(R.layout.item_medication_planned_usage, parent, false)
        );
    }

    /**
     * Tapping the row body branches on swipeLayout.isClosed() to call either open(true) or close(true). The view
     * argument is not used.
     */
    private static void toggleSwipe(@NonNull PlannedUsageViewHolder holder, @NonNull View view) {
        if (holder.swipeLayout.isClosed()) {
            holder.swipeLayout.open(true);
        } else {
            holder.swipeLayout.close(true);
        }
    }

    /**
     * @noinspection unused
     */
    private void onDeleteClick(@NonNull Map.Entry<ReminderDO, Pair<Calendar, Integer>> item,
                               @NonNull PlannedUsageViewHolder holder,
                               @NonNull View view) {
        // The second argument is the list size when the button is tapped, e.g. 4 for four
        // reminders, whichever row was tapped.
        deleteListener.onDelete(item.getKey(), getItemCount());
        // Closing after the callback slides the buttons away again on this holder, so the next
        // item bound to it does not start open.
        holder.swipeLayout.close(true);
    }

    /**
     * @noinspection unused
     */
    private void onEditClick(@NonNull Map.Entry<ReminderDO, Pair<Calendar, Integer>> item,
                             @NonNull PlannedUsageViewHolder holder,
                             @NonNull View view) {
        // Only the reminder is passed; the time and dose held in the entry's value do not reach
        // the listener.
        editListener.onEdit(item.getKey());
        holder.swipeLayout.close(true);
    }

    @Override
    public void onBindViewHolder(@NonNull PlannedUsageViewHolder holder, int position) {
        Map.Entry<ReminderDO, Pair<Calendar, Integer>> current = getItem(position);

        // Listeners are replaced on every bind so that the lambdas capture the entry now at this
        // position, not one a recycled holder showed earlier.
        holder.reminderLayout.setOnClickListener(
                (view) -> PlannedUsageAdapter.toggleSwipe(holder, view));
        holder.deleteButton.setOnClickListener((view) -> onDeleteClick(current, holder, view));
        holder.editButton.setOnClickListener((view) -> onEditClick(current, holder, view));

        // The format is fetched from DateFormatProvider for this context and the default locale on
        // each bind, so the time layout follows whatever that provider returns.
        SimpleDateFormat formatter = DateFormatProvider.getTimeFormat(
                holder.itemView.getContext(), Locale.getDefault());
        // The long is boxed and formatted as a millisecond instant, so the formatter's own time
        // zone, not the Calendar's, decides the shown time.
        String timeTxt = formatter.format(current.getValue().first.getTimeInMillis());
        holder.timeView.setText(timeTxt);
        // String.valueOf on the Integer dose shows "null" if the pair holds no dose.
        holder.doseView.setText(String.valueOf(current.getValue().second));
    }

    public static class PlannedUsageDiffCallback
            extends DiffUtil.ItemCallback<Map.Entry<ReminderDO, Pair<Calendar, Integer>>> {

        @Override
        public boolean areItemsTheSame(Map.Entry<ReminderDO, Pair<Calendar, Integer>> a,
                                       Map.Entry<ReminderDO, Pair<Calendar, Integer>> b) {
            // Rows refer to the same reminder when their ids are equal by equals, whatever time or
            // dose they carry.
            return a.getKey().getReminderId().equals(b.getKey().getReminderId());
        }

        @Override
        public boolean areContentsTheSame(Map.Entry<ReminderDO, Pair<Calendar, Integer>> a,
                                          Map.Entry<ReminderDO, Pair<Calendar, Integer>> b) {
            // a.getKey().equals(b.getKey())) is checked in areItemsTheSame
            return a.getValue().first.get(Calendar.HOUR_OF_DAY)
                    == b.getValue().first.get(Calendar.HOUR_OF_DAY) &&
                    a.getValue().first.get(Calendar.MINUTE) ==
                            b.getValue().first.get(Calendar.MINUTE) &&
                    a.getValue().second.equals(b.getValue().second);
        }
    }
}
