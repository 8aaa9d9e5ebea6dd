/*
 * Shows drug records in a RecyclerView, one row each with name and icon, and reports row taps to a
 * listener as positions. ListAdapter takes each new list and uses MedicationDiffCallback to work
 * out which rows changed. The caller can map a reported position back to its drug with getDrugAt.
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

import com.amazonaws.models.nosql.NewDrugDO;

import eu.soltavia.R;

public class DeletedMedicationAdapter extends ListAdapter<NewDrugDO, DeletedMedicationAdapter.MedicationViewHolder> {
    private final OnMedicationClickListener listener;

    public interface OnMedicationClickListener {
        void onItemSelected(int itemPosition);
    }

    public static class MedicationViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView iconView;

        public MedicationViewHolder(View aview) {
            super(aview);
            nameView = aview.findViewById(R.id.medication_name);
            iconView = aview.findViewById(R.id.medication_icon);
        }
    }

    public DeletedMedicationAdapter(OnMedicationClickListener listener) {
        super(new MedicationDiffCallback());
        this.listener = listener;
    }

    private void notifyItemSelected(int position, View view) {
        listener.onItemSelected(position);
    }

    /**
     * Reads from the list currently shown, so a position taken before a new list is submitted may
     * point to a different drug or be out of range.
     */
    public NewDrugDO getDrugAt(int position) {
        return getItem(position);
    }

    @Override
    public void onBindViewHolder(MedicationViewHolder holder, final int position) {
        NewDrugDO drug = getItem(position);
        // Reports the holder's current adapter position at click time.
        holder.itemView.setOnClickListener(aview -> {
            int current = holder.getAdapterPosition();
            if (current != RecyclerView.NO_POSITION) {
                notifyItemSelected(current, aview);
            }
        });
        holder.nameView.setText(drug.getName());
        // The drug supplies a drawable resource id, which is loaded with the item view's resources
        // and no theme.
        holder.iconView.setImageDrawable(ResourcesCompat.getDrawable(holder.itemView.getResources(), drug.getResourceForDrugIcon(), null));
    }

    @Override
    public MedicationViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View aview = inflater.inflate(R.layout.item_deleted_medication_usage, viewGroup, false);
        return new MedicationViewHolder(aview);
    }

    public static class MedicationDiffCallback extends DiffUtil.ItemCallback<NewDrugDO> {
        @Override
        public boolean areContentsTheSame(NewDrugDO old, NewDrugDO update) {
            // A row is redrawn only when the name or icon resource differs; getName must be
            // non-null on the old item.
            return old.getName().equals(update.getName()) && old.getResourceForDrugIcon() == update.getResourceForDrugIcon();
        }

        @Override
        public boolean areItemsTheSame(NewDrugDO old, NewDrugDO update) {
            // Two records are the same row when their drug ids are equal, so a renamed drug shows
            // as a change rather than a removal plus an insertion.
            return old.getDrugId().equals(update.getDrugId());
        }
    }
}
