/*
 * Renders ReportThreadItem entries as message threads, each with a header date, an optional
 * usage-report card and a nested list of the thread's notes. getThreadId() is used as epoch
 * milliseconds and placed against local midnight into a today, yesterday or full date-time label.
 * Each bind builds a fresh ThreadMessageAdapter and LinearLayoutManager for the nested list and
 * submits item.getItems(). Callbacks from the nested list go to reportListener with the thread's
 * report, and the card's view-report button goes to messageListener. Because the diff callback
 * never matches items, each list submission rebinds every row.
 */
package eu.soltavia.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import eu.soltavia.R;

import java.util.Calendar;
import java.util.Locale;

public class MessagesThreadAdapter extends ListAdapter<ReportThreadItem, MessagesThreadAdapter.ThreadViewHolder> {
    // Callback invoked from the thread's messages list with the thread's report
    public interface ThreadReportListener {
        void onReportRequested(Report report);
    }

    // Callback for when the view report button is clicked
    public interface ThreadMessageListener {
        void onMessageSelected(Report report);
    }

    private final ThreadReportListener reportListener;
    private final ThreadMessageListener messageListener;

    @Override
    public void onBindViewHolder(ThreadViewHolder holder, int position) {
        ReportThreadItem item = getItem(position);

        // Today and yesterday
        Calendar today = Calendar.getInstance();
        // Clearing the hour, minute, second and millisecond fields gives local midnight today; at
        // 14:20 this yields 00:00 of the same day.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(today.getTimeInMillis());
        // Calendar.add keeps wall-clock midnight and rolls across month and year ends, so on 1
        // January this gives midnight of 31 December.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        // Set format for message's date
        if (item.getThreadId() > today.getTimeInMillis()) { // If message is from today, set date as 'Today, 11:30'
            // Reached only when threadId is strictly after today's midnight; a value exactly at
            // midnight falls into the yesterday branch.
            String time = DateFormatProvider.getTimeFormat(holder.itemView.getContext(), Locale.getDefault()).format(item.getThreadId());
            holder.dateText.setText(holder.itemView.getResources().getString(R.string.today_thread_date, time));
        } else if (item.getThreadId() > yesterday.getTimeInMillis()) { // If message is from yesterday, set date as 'Yesterday, 11:30'
            // Covers values after yesterday's midnight, up to and including today's midnight.
            String time = DateFormatProvider.getTimeFormat(holder.itemView.getContext(), Locale.getDefault()).format(item.getThreadId());
            holder.dateText.setText(holder.itemView.getResources().getString(R.string.yesterday_thread_date, time));
        } else { // For all older messages use date format
            // Everything at or before yesterday's midnight, including zero or negative values,
            // shows a full date and time.
            holder.dateText.setText(DateFormatProvider.getDateTimeFormat(holder.itemView.getContext(), Locale.getDefault()).format(item.getThreadId()));
        }

        if (item.getType() == ReportThreadItem.ThreadType.REPORT_THREAD) {
            holder.reportLayout.setVisibility(View.VISIBLE);

            // Only threads of type REPORT_THREAD read their report here and show the card.
            Report report = item.getReport();
            // Set onClick listener for view report button
            holder.viewReportButton.setOnClickListener(x -> onMessageClick(report, x));

            // Get proper date format for the report
            Calendar reportDate = Calendar.getInstance();
            // getDateCreated() is treated as epoch milliseconds.
            reportDate.setTimeInMillis(report.getDateCreated());
            // Formats as date only with the default locale; the Calendar is set and read back, so
            // the millis passed are the same ones given.
            String date = DateFormatProvider.getDateFormat(Locale.getDefault()).format(reportDate.getTimeInMillis());
            holder.reportAuthor.setText(holder.itemView.getResources().getString(R.string.report_generated_on, date));
            // The day count passed to the string is a constant, not read from the report.
            holder.reportTitle.setText(holder.itemView.getResources().getString(R.string.usages_report_of_days, 90));
        }
        else {
            // Hidden explicitly because a recycled holder may still show a card from an earlier
            // report thread.
            holder.reportLayout.setVisibility(View.GONE);
        }
        ListAdapter<ReportNotesItem, ThreadMessageAdapter.MessageViewHolder> messagesAdapter = null;
        // The lambda captures this bind's item, so the nested list always reports the report of
        // the thread it belongs to.
        messagesAdapter = new ThreadMessageAdapter(() -> onReportClick(item));

        // A new layout manager is set on every bind along with the new adapter, since a
        // RecyclerView needs one before it can lay out rows.
        holder.messagesRecycler.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
        holder.messagesRecycler.setAdapter(messagesAdapter);
        // ListAdapter diffs and applies the list asynchronously, so nested rows may appear after
        // this bind returns.
        messagesAdapter.submitList(item.getItems());
    }

    @Override
    public ThreadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_messages_thread, parent, false);
        return new ThreadViewHolder(view);
    }

    /**
     * The message listener comes first and the report listener second, the reverse of the field
     * order.
     */
    public MessagesThreadAdapter(ThreadMessageListener messageListener, ThreadReportListener reportListener) {
        super(new ThreadDiffCallback());
        this.messageListener = messageListener;
        this.reportListener = reportListener;
    }

    private void onReportClick(ReportThreadItem item) {
        reportListener.onReportRequested(item.getReport());
    }

    private void onMessageClick(Report report, View view) {
        messageListener.onMessageSelected(report);
    }

    public static class ThreadViewHolder extends RecyclerView.ViewHolder {
        TextView dateText;
        LinearLayout reportLayout;
        TextView reportAuthor;
        TextView reportTitle;
        TextView viewReportButton;
        RecyclerView messagesRecycler;

        public ThreadViewHolder(View v) {
            super(v);
            this.dateText = v.findViewById(R.id.thread_date_text);
            this.reportLayout = v.findViewById(R.id.usages_report);
            this.reportAuthor = v.findViewById(R.id.usages_report_author);
            this.reportTitle = v.findViewById(R.id.usages_report_title);
            this.viewReportButton = v.findViewById(R.id.view_report_button);
            this.messagesRecycler = v.findViewById(R.id.thread_messages_recycler_view);
        }
    }

    public static class ThreadDiffCallback extends DiffUtil.ItemCallback<ReportThreadItem>
    {
        //
        // Constructors
        //
        public ThreadDiffCallback()
        {
        }

        //
        // Helper Methods
        //
        public boolean areContentsTheSame(@NonNull ReportThreadItem oldItem, @NonNull ReportThreadItem newItem)
        {
            // Consulted only when areItemsTheSame returns true, which never happens here.
            return oldItem.getThreadId() == newItem.getThreadId();
        }

        public boolean areItemsTheSame(@NonNull ReportThreadItem oldItem, @NonNull ReportThreadItem newItem)
        {
            // DiffUtil then treats every old row as removed and every new one as inserted, so all
            // rows are rebound.
            return false; // Always refresh
        }
    }
}
