package eu.soltavia.utils;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import eu.soltavia.R;

import java.util.Objects;

import java.util.Calendar;
import java.util.Locale;

/**
 * Each row is a ScheduleKey: getDoctor() gives the person shown and getNoteText() holds the
 * latest message text. A null note text shows the empty state instead of a message.
 */
public class InteractionWithDoctorAdapter extends ListAdapter<ScheduleKey, InteractionWithDoctorAdapter.InteractionViewHolder> {
    public interface DoctorActionListener {
        void onViewMessages(String patientId);
        void onMessageOpened(String doctorId, Long timestamp);
        void onJoinVideo();
    }

    private final DoctorActionListener listener;

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(InteractionViewHolder holder, int position) {
        ScheduleKey key = getItem(position);
        PatientRecord doctor = key.getDoctor();
        // Null parts are skipped, and a non-null title or name carries a trailing space. For
        // example, title "Dr", name "Anna" and surname null give "Dr Anna " with the trailing
        // space kept.
        String name = (doctor.getTitle() != null ? (doctor.getTitle() + " ") : "") + (doctor.getName() != null ? (doctor.getName() + " ") : "") + (doctor.getSurname() != null ? doctor.getSurname() : "");
        holder.doctorName.setText(name);

        // Listeners are set again on every bind because holders are reused, and the lambdas
        // capture this row's person and key.
        holder.joinButton.setOnClickListener(this::onJoinClick);
        holder.viewMessagesButton.setOnClickListener(view -> onViewMessagesClick(doctor, view));
        // Both branches set both visibilities, so a recycled holder never shows the state left by
        // a previous row.
        if (key.getNoteText() == null) {
            holder.lastMessageLayout.setVisibility(View.GONE);
            holder.emptyStateText.setVisibility(View.VISIBLE);
        }
        else {
            // Filled cell with info about last message

            holder.lastMessageLayout.setVisibility(View.VISIBLE);
            holder.emptyStateText.setVisibility(View.GONE);

            // Set content of the message
            holder.messageContent.setText(key.getNoteText());

            // Set which kind of message received
            holder.messageTopic.setText(
                    key.getNoteKind() == ReportsViewModel.NoteKind.REPORT_COMMENT ? holder.itemView.getResources().getString(R.string.comment_to_report) : holder.itemView.getResources().getString(R.string.video_consultation_invite));

            // Handle the case when the last message part is clicked
            holder.lastMessageLayout.setOnClickListener(view -> onLastMessageClick(doctor, key, view));

            // Today and yesterday
            Calendar today = Calendar.getInstance();
            // Truncates to local midnight of the current day, which is the boundary for the
            // "today" bucket below.
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            Calendar yesterday = Calendar.getInstance();
            // Copies today's midnight and steps back one day. DAY_OF_YEAR rolls across month and
            // year, so Jan 1 00:00 becomes Dec 31 00:00.
            yesterday.setTimeInMillis(today.getTimeInMillis());
            yesterday.add(Calendar.DAY_OF_YEAR, -1);

            // Replace date in message
            if (key.getNoteDate() > today.getTimeInMillis()) { // If last message is received today, set date as 'Today, 11:30'
                // getNoteDate() is used as the message time in epoch milliseconds. The strict >
                // puts a message stamped exactly at midnight into the next older bucket.
                String time = DateFormatProvider.getTimeFormat(holder.itemView.getContext(), Locale.getDefault()).format(key.getNoteDate());
                holder.messageDate.setText(holder.itemView.getResources().getString(R.string.today_thread_date, time));
            } else if (key.getNoteDate() > yesterday.getTimeInMillis()) { // If message is from yesterday, set date as 'Yesterday, 11:30'
                String time = DateFormatProvider.getTimeFormat(holder.itemView.getContext(), Locale.getDefault()).format(key.getNoteDate());
                holder.messageDate.setText(holder.itemView.getResources().getString(R.string.yesterday_thread_date, time));
            } else { // For all older messages use date format
                String time = DateFormatProvider.getDateTimeFormat(holder.itemView.getContext(), Locale.getDefault()).format(key.getNoteDate());
                holder.messageDate.setText(time);
            }
        }
    }

    @Override
    public InteractionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_interaction_with_doctor, parent, false);
        return new InteractionViewHolder(view);
    }

    public InteractionWithDoctorAdapter(DoctorActionListener listener) {
        // ListAdapter uses this callback to diff each submitted list off the main thread before
        // updating rows.
        super(new InteractionDiffCallback());
        this.listener = listener;
    }

    private void onJoinClick(View view) {
        this.listener.onJoinVideo();
    }

    private void onViewMessagesClick(PatientRecord doctor, View view) {
        this.listener.onViewMessages(doctor.getId());
    }

    private void onLastMessageClick(PatientRecord doctor, ScheduleKey key, View view) {
        this.listener.onMessageOpened(doctor.getId(), key.getNoteDate());
    }

    public static class InteractionViewHolder extends RecyclerView.ViewHolder {
        TextView doctorName;
        TextView joinButton;
        TextView viewMessagesButton;
        TextView messageContent;
        TextView messageDate; // Tooday, 11:10
        TextView messageTopic; // Video consultation invite vs Comment to report
        LinearLayout lastMessageLayout;
        TextView emptyStateText;

        public InteractionViewHolder(View v) {
            super(v);
            this.doctorName = v.findViewById(R.id.doctor_name_text);
            this.joinButton = v.findViewById(R.id.join_videoconsultation_button);
            this.viewMessagesButton = v.findViewById(R.id.view_messages_button);

            this.messageContent = v.findViewById(R.id.message_content);
            this.messageDate = v.findViewById(R.id.message_date);
            this.messageTopic = v.findViewById(R.id.message_topic);
            this.lastMessageLayout = v.findViewById(R.id.last_message);
            this.emptyStateText = v.findViewById(R.id.empty_state_text);
        }
    }

    public static class InteractionDiffCallback extends DiffUtil.ItemCallback<ScheduleKey>
    {
        //
        // Constructors
        //
        public InteractionDiffCallback()
        {
        }

        //
        // Helper Methods
        //
        public boolean areContentsTheSame(@NonNull ScheduleKey oldItem, @NonNull ScheduleKey newItem)
        {
            // A null label on either side never counts as unchanged, so empty-state rows are
            // rebound on every submit.
            if (oldItem.getNoteText() == null && newItem.getNoteText() != null || oldItem.getNoteText() != null && newItem.getNoteText() == null || oldItem.getNoteText() == null && newItem.getNoteText() == null)
                return false;

            // Compares only what the row displays: name parts, label text, schedule kind and time.
            // Labels are non-null here because of the check above.
            return Objects.equals(oldItem.getDoctor().getName(), newItem.getDoctor().getName()) &&
                    Objects.equals(oldItem.getDoctor().getSurname(), newItem.getDoctor().getSurname()) &&
                    Objects.equals(oldItem.getDoctor().getTitle(), newItem.getDoctor().getTitle()) &&
                    oldItem.getNoteText().equals(newItem.getNoteText()) &&
                    oldItem.getNoteKind().equals(newItem.getNoteKind()) &&
                    Objects.equals(oldItem.getNoteDate(), newItem.getNoteDate());
        }

        public boolean areItemsTheSame(@NonNull ScheduleKey oldItem, @NonNull ScheduleKey newItem)
        {
            // Rows are matched by the person's id, so a list is expected to hold one row per id.
            return Objects.equals(oldItem.getDoctor().getId(), newItem.getDoctor().getId());
        }
    }
}
