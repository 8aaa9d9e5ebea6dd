/*
 * Shows one row per usage report with a doctor image, a title and the creation date, and hands the
 * tapped report to a listener. The click handler looks the report up by the holder's position at
 * tap time, so it reaches the report now in that row. A tap on a row that no longer has a position
 * is ignored. Rows are matched by report id and redrawn when the url, private flag, date or user
 * changes.
 */
package eu.soltavia.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import eu.soltavia.R;

import java.util.Calendar;
import java.util.Locale;

public class UsagesReportAdapter extends ListAdapter<Report, UsagesReportAdapter.UsagesReportViewHolder> {
    OnUsagesReportClickListener listener;

    public interface OnUsagesReportClickListener {
        void onReportSelected(Report report);
    }

    public static class UsagesReportViewHolder extends RecyclerView.ViewHolder {
        ImageView doctorImage;
        TextView titleView;
        TextView authorView;
        TextView viewReportButton;

        public UsagesReportViewHolder(View itemView) {
            super(itemView);
            doctorImage = itemView.findViewById(R.id.doctor_image);
            titleView = itemView.findViewById(R.id.usages_report_title);
            authorView = itemView.findViewById(R.id.usages_report_author);
            viewReportButton = itemView.findViewById(R.id.view_report_button);
        }
    }

    public UsagesReportAdapter(OnUsagesReportClickListener listener) {
        super(new UsagesReportDiffCallback());
        this.listener = listener;
    }

    /**
     * Looks the report up when clicked, using the holder's current adapter position.
     */
    private void onReportClicked(int position, View aview) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        listener.onReportSelected(getItem(position));
    }

    @Override
    public void onBindViewHolder(UsagesReportViewHolder holder, final int position) {
        // The handler reads the adapter position when tapped instead of this method's position,
        // which can be stale after items move.
        holder.viewReportButton.setOnClickListener(aview -> onReportClicked(holder.getAdapterPosition(), aview));
        Report report = getItem(position);
        // A null private flag is written back to the report as 0, so the list's item is changed in
        // place and later diffs see 0 rather than null.
        if (report.getPrivateFlag() == null) {
            report.setPrivateFlag(0);
        }

        // The doctor image shows for a flag below 1, for example 0 or a null turned into 0, and is
        // hidden for 1 or more.
        holder.doctorImage.setVisibility(report.getPrivateFlag() < 1 ? View.VISIBLE : View.GONE);
        Calendar reportCalendar = Calendar.getInstance();
        // Requires a non-null creation date in epoch milliseconds, which is formatted with the
        // format DateFormatProvider gives for the default locale.
        reportCalendar.setTimeInMillis(report.getDateCreated());
        String formattedDate = DateFormatProvider.getDateFormat(Locale.getDefault()).format(reportCalendar.getTimeInMillis());
        holder.authorView.setText(holder.itemView.getResources().getString(R.string.report_generated_on, formattedDate));
        // The title always states 90 days, whatever the report holds.
        holder.titleView.setText(holder.itemView.getResources().getString(R.string.usages_report_of_days, 90));
    }

    @Override
    public UsagesReportViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View aview = inflater.inflate(R.layout.item_usages_report, viewGroup, false);
        return new UsagesReportViewHolder(aview);
    }

    private static class UsagesReportDiffCallback extends DiffUtil.ItemCallback<Report> {
        @Override
        public boolean areContentsTheSame(Report old, Report update) {
            // Compares url, private flag, creation date and user. Url, creation date and user must be
            // non-null on the old item.
            return old.getUrl().equals(update.getUrl()) && (old.getPrivateFlag() == null ? update.getPrivateFlag() == null : old.getPrivateFlag().equals(update.getPrivateFlag())) && old.getDateCreated().equals(update.getDateCreated()) && old.getUserId().equals(update.getUserId());
        }

        @Override
        public boolean areItemsTheSame(Report old, Report update) {
            // Report ids decide row identity; getReportId must be non-null on the old item.
            return old.getReportId().equals(update.getReportId());
        }
    }
}
