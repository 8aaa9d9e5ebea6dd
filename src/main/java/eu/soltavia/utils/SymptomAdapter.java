/*
 * Shows selected Symptom items as rows with a name, an icon drawable and a delete button. Tapping
 * delete reports that row's Symptom to the SymptomRemoveListener given to the constructor.
 * SymptomDiffCallback treats two symptoms as the same row when their name and icon resource match,
 * and as unchanged when their ids are equal.
 */
package eu.soltavia.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import eu.soltavia.R;

public class SymptomAdapter
        extends ListAdapter<Symptom, SymptomAdapter.SymptomViewHolder> {
    public interface SymptomRemoveListener {
        void onRemove(@NonNull Symptom item);
    }

    public static class SymptomViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView iconView;
        FrameLayout deleteButton;

        public SymptomViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.symptom_name);
            iconView = itemView.findViewById(R.id.symptom_icon);
            deleteButton = itemView.findViewById(R.id.delete_symptom_button);
        }
    }

    /**
     * For example, symptoms with the same name and icon but ids 3 and 4 count as one item with
     * changed contents, so the row is rebound in place rather than removed and inserted.
     */
    private static class SymptomDiffCallback extends DiffUtil.ItemCallback<Symptom> {
        @Override
        public boolean areItemsTheSame(@NonNull Symptom a, @NonNull Symptom b) {
            return a.getName().equals(b.getName()) &&
                    a.getResourceForSymptomIcon() == b.getResourceForSymptomIcon();
        }

        @Override
        public boolean areContentsTheSame(@NonNull Symptom a, @NonNull Symptom b) {
            return a.getId() == (b.getId());
        }
    }

    private final SymptomAdapter.SymptomRemoveListener removeListener;

    public SymptomAdapter(SymptomAdapter.SymptomRemoveListener removeListener) {
        super(new SymptomAdapter.SymptomDiffCallback());
        this.removeListener = removeListener;
    }

    /**
     * @noinspection unused
     */
    private void onRemoveClick(@NonNull Symptom item, @NonNull View view) {
        removeListener.onRemove(item);
    }

    @Override
    public void onBindViewHolder(@NonNull SymptomAdapter.SymptomViewHolder holder, int position) {
        Symptom current = getItem(position);

        holder.nameView.setText(current.name);
        // The icon resource id is resolved through the item view's resources, with null passed as
        // the theme.
        holder.iconView.setImageDrawable(ResourcesCompat
                .getDrawable(holder.itemView.getResources(),
                        current.getResourceForSymptomIcon(), null));
        // The lambda captures this bind's Symptom, so a recycled holder always reports the item it
        // currently shows.
        holder.deleteButton.setOnClickListener((view) -> onRemoveClick(current, view));
    }

    @NonNull
    @Override
    public SymptomAdapter.SymptomViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                               int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // so layout parameters resolve correctly.
        return new SymptomAdapter.SymptomViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_selected_symptom_entry, parent, false));
    }
}
