/*
 * Lists NewDrugDO medications in a RecyclerView and hands tapped drugs to a DrugClickListener
 * given at construction. Each row shows the name with its option, a type text and an icon.
 * DrugDiff lets ListAdapter match entries by drug id and rebind them when the name, drug type or
 * icon resource changes. A null item keeps its place in the list but its row is hidden.
 */
package eu.soltavia.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

import com.amazonaws.models.nosql.NewDrugDO;

import eu.soltavia.R;

public class DrugListAdapter extends ListAdapter<NewDrugDO, DrugListAdapter.DrugViewHolder> {

    private final DrugClickListener listener;

    public DrugListAdapter(DrugClickListener listener) {
        super(new DrugDiff());
        this.listener = listener;
    }

    private void onDrugClick(NewDrugDO drugItem,
                             View view) {
        this.listener.onDrugSelected(drugItem);
    }

    @Override
    public DrugViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_medications_list_entry, parent, false);
        return new DrugViewHolder(root);
    }

    @Override
    public void onBindViewHolder(DrugViewHolder holder, int position) {
        final NewDrugDO drugItem = getItem(position);
        // A null entry hides the row with GONE; VISIBLE is set again on every non-null bind
        // because holders are recycled and may have been hidden earlier.
        if(drugItem != null) {
            holder.itemView.setVisibility(View.VISIBLE);
            // %1s and %2s take the arguments in order with minimum widths 1 and 2, so name "Alpha"
            // and option "B" give "Alpha  B", with the option padded to two characters.
            holder.nameView.setText(String.format("%1s %2s",
                    drugItem.getName(),
                    drugItem.getOption()));
            holder.typeView.setText(drugItem.getTypeText(holder.itemView.getContext()));
            holder.iconView.setImageResource(drugItem.getResourceForDrugIcon());
            // The listener is reset on each bind so a recycled row reports the drug it now shows.
            holder.itemView.setOnClickListener(view -> this.onDrugClick(drugItem, view));
        } else {
            holder.itemView.setVisibility(View.GONE);
        }
    }

    public interface DrugClickListener {
        void onDrugSelected(NewDrugDO eventDO);
    }

    private static class DrugDiff extends DiffUtil.ItemCallback<NewDrugDO> {

        @Override
        public boolean areContentsTheSame(NewDrugDO oldItem, NewDrugDO newItem) {
            // Checked only after areItemsTheSame; name and drug type are compared with equals and
            // the icon resource id with ==, and all three must match for the row to stay as it is.
            return oldItem.getName().equals(newItem.getName()) &&
                    oldItem.getDrugType().equals(newItem.getDrugType()) &&
                    oldItem.getResourceForDrugIcon() == newItem.getResourceForDrugIcon();
        }

        @Override
        public boolean areItemsTheSame(NewDrugDO oldItem, NewDrugDO newItem) {
            // The same drug id means the same list item, so an edited drug updates its existing
            // row instead of being removed and inserted.
            return oldItem.getDrugId().equals(newItem.getDrugId());
        }
    }

    public static class DrugViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView typeView;
        ImageView iconView;

        public DrugViewHolder(View itemView) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.medication_name);
            this.typeView = itemView.findViewById(R.id.medication_type);
            this.iconView = itemView.findViewById(R.id.medication_icon);
        }

    }

}
