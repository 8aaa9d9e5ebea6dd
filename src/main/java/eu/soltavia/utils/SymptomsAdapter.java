/*
 * Lists symptom entries with a name, an icon and a round selection indicator, and lets the user
 * toggle each entry with a tap. The selected flag lives on the SymptomEntry object itself. A tap
 * flips the flag, tells the listener which entry changed, and repaints the indicator at once
 * without waiting for a new list. Binding reads the same flag, so a recycled row shows the entry's
 * current state.
 */
package eu.soltavia.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import eu.soltavia.R;

public class SymptomsAdapter extends ListAdapter<SymptomEntry, SymptomsAdapter.SymptomViewHolder> {
    private final OnSymptomClickListener listener;

    public interface OnSymptomClickListener {
        void onSymptomClicked(SymptomEntry entry);
    }

    public static class SymptomViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView iconView;
        ImageView indicatorView;

        public SymptomViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.symptom_name);
            iconView = itemView.findViewById(R.id.symptom_icon);
            indicatorView = itemView.findViewById(R.id.symptom_selection_indicator);
        }
    }

    public SymptomsAdapter(OnSymptomClickListener listener) {
        super(new SymptomDiffCallback());
        this.listener = listener;
    }

    /**
     * Flips the flag before calling the listener, so the listener sees the new state. The
     * indicator is then set from that state: filled when selected and outlined when not.
     */
    private void toggleSelection(SymptomEntry entry, SymptomViewHolder holder, View view) {
        entry.setSelected(!entry.getSelected());
        listener.onSymptomClicked(entry);
        if (entry.getSelected()) {
            holder.indicatorView.setBackgroundResource(R.drawable.oval_findair_blue_light);
        } else {
            holder.indicatorView.setBackgroundResource(R.drawable.oval_transparent_stroke_findair_blue_light_1dp);
        }
    }

    @Override
    public void onBindViewHolder(SymptomViewHolder holder, final int position) {
        SymptomEntry entry = getItem(position);
        holder.nameView.setText(entry.getSymptom().getName());
        holder.iconView.setImageDrawable(ResourcesCompat.getDrawable(holder.itemView.getResources(), entry.getSymptom().getResourceForSymptomIcon(), null));
        // Sets the indicator on every bind for both states, so a recycled row never keeps the
        // previous entry's look.
        if (entry.getSelected()) {
            holder.indicatorView.setBackgroundResource(R.drawable.oval_findair_blue_light);
        } else {
            holder.indicatorView.setBackgroundResource(R.drawable.oval_transparent_stroke_findair_blue_light_1dp);
        }

        // The lambda captures this bind's entry and holder, so a tap changes the entry bound here
        // even if its list position has since moved.
        holder.itemView.setOnClickListener(view -> toggleSelection(entry, holder, view));
    }

    @Override
    public SymptomViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // Inflates against the parent so the row gets its layout params, but with attachToRoot
        // false because RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.item_symptoms_list_entry, viewGroup, false);
        return new SymptomViewHolder(view);
    }

    private static class SymptomDiffCallback extends DiffUtil.ItemCallback<SymptomEntry> {
        @Override
        public boolean areContentsTheSame(SymptomEntry old, SymptomEntry update) {
            return old.getSymptom().getId() == update.getSymptom().getId();
        }

        @Override
        public boolean areItemsTheSame(SymptomEntry old, SymptomEntry update) {
            return old.getSymptom().getName().equals(update.getSymptom().getName()) && old.getSymptom().getResourceForSymptomIcon() == update.getSymptom().getResourceForSymptomIcon() && old.getSelected() == update.getSelected();
        }
    }
}
