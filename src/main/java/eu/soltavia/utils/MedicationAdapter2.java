/*
 * Shows one row per InhalerSummary: the drug name, the taken count (with the planned total when
 * one exists), a kind label, an optional device icon and a nested list of that drug's doses.
 * MedicationDiffCallback lets ListAdapter match rows by drug id and rebind a row only when a shown
 * field or any dose differs, reusing JournalAdapter's dose comparison. The two listeners given to
 * the constructor are handed unchanged to every nested JournalAdapter, so delete and edit actions
 * on a single dose reach whoever built this adapter.
 */
package eu.soltavia.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import eu.soltavia.R;

import java.util.Objects;

public class MedicationAdapter2
        extends ListAdapter<InhalerSummary, MedicationAdapter2.MedicationViewHolder> {
    public static class MedicationDiffCallback extends DiffUtil.ItemCallback<InhalerSummary> {

        @Override
        public boolean areItemsTheSame(@NonNull InhalerSummary a, @NonNull InhalerSummary b) {
            // A row's identity is its drug id alone: two summaries with the same id are treated as
            // one row whose contents may have changed.
            return a.getDrugId() == (b.getDrugId());
        }

        @Override
        public boolean areContentsTheSame(@NonNull InhalerSummary a, @NonNull InhalerSummary b) {
            // a.getDrugId().equals(b.getDrugId())) is checked in areItemsTheSame

            if (a.getDoses().size() != b.getDoses().size()) {
                return false;
            }

            // Doses are judged by the same rule the nested journal list uses, so a row is rebound
            // whenever any dose it shows would look different.
            JournalAdapter.JournalDiffCallback journalDiffCallback =
                    new JournalAdapter.JournalDiffCallback();

            int index = 0;
            // Doses are paired by position, so reordering counts as a change: a with [d1, d2] and
            // b with [d2, d1] compares d1 to d2 first and returns false unless JournalDiffCallback
            // finds them equal in content.
            while (index < a.getDoses().size()) {
                if(!journalDiffCallback.areContentsTheSame(a.getDoses().get(index), b.getDoses().get(index))) {
                    return false;
                }

                index++;
            }

            // Objects.equals accepts a null drug name on either side; the icon fields are the
            // resource ids later passed to setImageResource.
            return Objects.equals(a.getDrugName(), b.getDrugName()) &&
                    a.isPaired() == b.isPaired() &&
                    a.getKind() == b.getKind() &&
                    a.getPlanned() == b.getPlanned() &&
                    a.getTaken() == b.getTaken() &&
                    a.getDrugIcon() == b.getDrugIcon() &&
                    a.getDeviceIcon() == b.getDeviceIcon();
        }
    }

    /**
     * Looks up the row's child views once when the holder is created, so binding does not repeat
     * findViewById.
     */
    public static class MedicationViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        ImageView deviceIconView;
        TextView nameView;
        TextView typeView;
        TextView usageCountView;
        RecyclerView usagesRecyclerView;

        public MedicationViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.medication_icon);
            deviceIconView = itemView.findViewById(R.id.device_icon);
            nameView = itemView.findViewById(R.id.medication_name);
            typeView = itemView.findViewById(R.id.medication_type);
            usageCountView = itemView.findViewById(R.id.all_usages_count);
            usagesRecyclerView = itemView.findViewById(R.id.medication_usages_recycler_view);
        }
    }

    /**
     * Neither listener is called here; both are passed to each nested JournalAdapter created in
     * onBindViewHolder.
     */
    private final JournalAdapter.UsageDeleteListener deleteListener;
    private final JournalAdapter.ReminderClickListener editListener;

    public MedicationAdapter2(JournalAdapter.UsageDeleteListener deleteListener,
                              JournalAdapter.ReminderClickListener reminderClickListener) {
        super(new MedicationDiffCallback());
        this.deleteListener = deleteListener;
        this.editListener = reminderClickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull MedicationViewHolder holder, int position) {
        InhalerSummary current = getItem(position);
        Context context = holder.itemView.getContext();
        holder.nameView.setText(current.getDrugName());

        String usageText;
        // With a positive plan the count is formatted through number_out_of_number with taken then
        // planned, e.g. taken 1 and planned 2; with planned 0 or less only the taken count is
        // shown, e.g. "3".
        if (current.getPlanned() > 0) {
            usageText = context.getString(R.string.number_out_of_number,
                    current.getTaken(), current.getPlanned());
        } else {
            usageText = String.valueOf(current.getTaken());
        }
        holder.usageCountView.setText(usageText);
        holder.iconView.setImageResource(current.getDrugIcon());

        switch (current.getKind()) {
            case RESCUE ->
                    holder.typeView.setText(R.string.rescue);
            case REGULAR ->
                    holder.typeView.setText(R.string.regular);
            case REMOVED ->
                    holder.typeView.setText(R.string.removed);
        }
        // Visibility is set in both branches because holders are recycled: a holder that showed a
        // paired drug must hide the icon when rebound to an unpaired one.
        if (current.isPaired()) {
            holder.deviceIconView.setVisibility(View.VISIBLE);
            holder.deviceIconView.setImageResource(current.getDeviceIcon());
        } else {
            holder.deviceIconView.setVisibility(View.GONE);
        }

        // GONE hides the nested list but leaves any adapter from an earlier bind in place; the
        // list is shown again only after a new adapter is attached below.
        if (current.getDoses().isEmpty()) {
            holder.usagesRecyclerView.setVisibility(View.GONE);
        } else {
            // Each bind builds a new layout manager and JournalAdapter, so the nested list starts
            // empty instead of diffing against the doses of the row this holder showed before.
            holder.usagesRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            ListAdapter<TimedEntry,
                    RecyclerView.ViewHolder> adapter =
                    new JournalAdapter(deleteListener, editListener);
            holder.usagesRecyclerView.setAdapter(adapter);
            adapter.submitList(current.getDoses());
            // The list is made visible only after its adapter and dose list are set, so it does
            // not appear still showing content from an earlier bind.
            holder.usagesRecyclerView.setVisibility(View.VISIBLE);
        }

    }

    @NonNull
    @Override
    public MedicationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the layout's parameters resolve against it.
        return new MedicationViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.medication_usages_layout, parent, false));
    }
}
