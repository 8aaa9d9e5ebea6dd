/*
 * Binds PatientRecord entries into selectable rows that show title, name and surname, and styles
 * each row from an optional SelectionTracker keyed by the record id. Until setSelectionTracker is
 * called, binding sets only the name text. Once a tracker is present, each bind of a selected row
 * calls the listener, so the listener hears about the same selection again whenever that row is
 * rebound. The view holder supplies the ItemDetails a selection lookup needs, reading the key
 * through the enclosing adapter. The diff callback matches rows by id and treats them as unchanged
 * when the three name parts are equal.
 */
package eu.soltavia.utils;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import eu.soltavia.R;

import java.util.Objects;

import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.ItemDetailsLookup;

public class DoctorSelectionAdapter extends ListAdapter<PatientRecord, DoctorSelectionAdapter.DoctorSelectionViewHolder> {
    private final DoctorSelectionListener listener;
    /**
     * Stays null until setSelectionTracker runs, and onBindViewHolder checks for that before
     * touching any selection styling.
     */
    private SelectionTracker<String> selectionTracker = null;

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(DoctorSelectionViewHolder holder, int position) {
        PatientRecord doctor = getItem(position);
        // Each present part except the surname gets a trailing space, so title "Dr", null name and
        // surname "Lee" give "Dr Lee", while a null surname leaves a trailing space.
        String name = (doctor.getTitle() != null ? (doctor.getTitle() + " ") : "") + (doctor.getName() != null ? (doctor.getName() + " ") : "") + (doctor.getSurname() != null ? doctor.getSurname() : "");
        holder.nameText.setText(name);

        if (selectionTracker != null) {
            // Uses the same id key that createItemDetails reports as the selection key, so the
            // tracker and the bound rows agree on identity.
            boolean selected = selectionTracker.isSelected(doctor.getId());
            // Fires on every bind of a selected row, including rebinds after scrolling, not only
            // when the user first selects it.
            if (selected)
                listener.onDoctorSelected(doctor);
            holder.icon.setVisibility(selected ? View.VISIBLE : View.GONE);
            holder.background.setBackgroundResource(selected ? R.drawable.rect_findair_white_8dp_stroke_findair_blue_light_1dp : R.drawable.rect_findair_white_8dp);
            // Mirrors the tracker only while one is set; without a tracker the holder keeps
            // whatever value it last had.
            holder.selected = selected;
        }
    }

    @Override
    public DoctorSelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_report_doctor_selection, parent, false);
        return new DoctorSelectionViewHolder(view);
    }

    public DoctorSelectionAdapter(DoctorSelectionListener listener) {
        super(new DoctorSelectionDiffCallback());
        this.listener = listener;
    }

    /**
     * Storing the tracker does not rebind rows that are already on screen; they pick up the
     * selected styling on their next bind.
     */
    public void setSelectionTracker(SelectionTracker<String> selectionTracker)
    {
        this.selectionTracker = selectionTracker;
    }

    /**
     * Declared as an inner, non-static class so getAdapter can return the enclosing adapter
     * instance.
     */
    public class DoctorSelectionViewHolder extends RecyclerView.ViewHolder {
        LinearLayout background;
        ImageView icon;
        TextView nameText;
        public boolean selected = false;

        public DoctorSelectionViewHolder(View v) {
            super(v);
            this.background = v.findViewById(R.id.doctor_selection_background);
            this.icon = v.findViewById(R.id.doctor_selection_icon);
            this.nameText = v.findViewById(R.id.doctor_name_text);
        }

        /**
         * Key is the id of the item at the holder's current position getLayoutPosition(). inSelectionHotspot() accepts every motion
         * event.
         */
        public ItemDetailsLookup.ItemDetails<String> createItemDetails()
        {
            return new ItemDetailsLookup.ItemDetails<String>() {
                @Override public int getPosition() { return DoctorSelectionViewHolder.this.getLayoutPosition(); }
                @Override public String getSelectionKey() {
                    // Looks up the item at the holder's current layout position in the adapter's
                    // current list, so the key follows whichever record now sits there.
                    return DoctorSelectionViewHolder.this.getAdapter().getItem(DoctorSelectionViewHolder.this.getLayoutPosition()).getId();
                }
                @Override public boolean inSelectionHotspot(@NonNull MotionEvent event) { return true; }
            };
        }

        final DoctorSelectionAdapter getAdapter()
        {
            return DoctorSelectionAdapter.this;
        }
    }
    public static class DoctorSelectionDiffCallback extends DiffUtil.ItemCallback<PatientRecord>
    {
        //
        // Constructors
        //
        public DoctorSelectionDiffCallback()
        {
        }

        //
        // Helper Methods
        //
        public boolean areContentsTheSame(@NonNull PatientRecord oldItem, @NonNull PatientRecord newItem)
        {
            // Selection state is not compared here, so a selection change alone never counts as a
            // content change.
            return Objects.equals(oldItem.getName(), newItem.getName()) &&
                    Objects.equals(oldItem.getSurname(), newItem.getSurname()) &&
                    Objects.equals(oldItem.getTitle(), newItem.getTitle());
        }

        public boolean areItemsTheSame(@NonNull PatientRecord oldItem, @NonNull PatientRecord newItem)
        {
            // Two records with equal ids are the same row even if their names differ; a content
            // change then triggers a rebind.
            return Objects.equals(oldItem.getId(), newItem.getId());
        }
    }

    public interface DoctorSelectionListener {
        void onDoctorSelected(PatientRecord doctor);
    }
}
