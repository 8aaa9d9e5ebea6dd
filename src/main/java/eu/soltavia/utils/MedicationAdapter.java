/*
 * Shows MedicationItem rows with an icon, a two-part name, a title and a dosage count, and reports
 * delete and row taps to two listeners by the item's ordinal rather than its adapter position. A
 * row tap also repaints that row in a highlighted style: a light blue background with white text
 * and a white delete tint. resetColors on the view holder restores the grey style, but the adapter
 * never calls it, so clearing a highlight is up to the caller. Binding does not touch colors, so a
 * recycled holder keeps the style it last had. The diff callback matches rows by ordinal and
 * compares every displayed field.
 */
package eu.soltavia.utils;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import eu.soltavia.R;

public class MedicationAdapter extends ListAdapter<MedicationItem, MedicationAdapter.MedicationViewHolder> {
    /**
     * Receives the ordinal of the medication whose delete button was tapped.
     */
    private final MedicationDeleteListener deleteListener;
    /**
     * Receives the ordinal of the medication whose row was tapped, before the row is repainted.
     */
    private final MedicationClickListener clickListener;

    /**
     * Defines the interface that will be registered with the control for requesting deletion of
     * medications.
     */
    public interface MedicationDeleteListener
    {
        /** Requests deletion of the medication with matching ordinal. */
        void onDelete(int ordinalForDeletion);
    }

    /**
     * Defines the interface that will be registered with the control for triggering clicks
     * on specific medications.
     */
    public interface MedicationClickListener
    {
        /** Triggers a click action on the specific medication. */
        void onClick(int ordinalOfMedicationClicked);
    }

    @Override
    public void onBindViewHolder(MedicationViewHolder holder, int position) {
        MedicationItem medItem = getItem(position);

        // getImageRes is used as a drawable resource id.
        holder.icon.setImageResource(medItem.getImageRes());
        // Both parts are passed as format arguments to the two_separated_strings resource.
        holder.nameText.setText(holder.itemView.getResources().getString(R.string.two_separated_strings, medItem.getFirstPart(), medItem.getSecondPart()));
        holder.typeText.setText(medItem.getTitle());
        // Converted to a String first, because setText with an int would be read as a string
        // resource id.
        holder.dosagesView.setText(String.valueOf(medItem.getDosageCount()));
        // The lambda captures this bind's item, so a tap reports the ordinal of the item most
        // recently bound to the holder.
        holder.deleteButton.setOnClickListener(v -> onDeleteClick(medItem, v));

        // The holder is passed along so onItemClick can recolor the row's child views, not just
        // the tapped view.
        holder.itemView.setOnClickListener(v -> onItemClick(medItem, holder, v));
    }

    @Override
    public MedicationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_medication_for_device, parent, false);
        return new MedicationViewHolder(view);
    }

    public MedicationAdapter(MedicationDeleteListener deleteListener, MedicationClickListener clickListener) {
        super(new MedicationDiffCallback());
        this.deleteListener = deleteListener;
        this.clickListener = clickListener;
    }

    public static class MedicationViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView nameText;
        TextView typeText;
        TextView dosagesView;
        /**
         * Bind never sets its text; it is only recolored by onItemClick and resetColors.
         */
        TextView dosageCountText;
        ImageView deleteButton;

        public MedicationViewHolder(View v) {
            super(v);
            this.icon = v.findViewById(R.id.medication_image);
            this.nameText = v.findViewById(R.id.medication_name);
            this.typeText = v.findViewById(R.id.medication_type);
            this.dosagesView = v.findViewById(R.id.dosages);
            this.dosageCountText = v.findViewById(R.id.number_of_dosages_text);
            this.deleteButton = v.findViewById(R.id.delete_medication_button);
        }

        /**
         * Reverses what onItemClick applies: the white background drawable, dark grey text on all
         * four text views and a light grey delete tint.
         */
        public void resetColors() {
            // Reset background color
            itemView.setBackgroundResource(R.drawable.rect_findair_white_8dp);

            // Reset medication color
            int greyText = ResourcesCompat.getColor(itemView.getResources(), R.color.findair_grey_dark, null);
            nameText.setTextColor(greyText);
            typeText.setTextColor(greyText);
            dosageCountText.setTextColor(greyText);
            dosagesView.setTextColor(greyText);

            // Reset delete button color
            ImageViewCompat.setImageTintList(deleteButton, ColorStateList.valueOf(ContextCompat.getColor(itemView.getContext(), R.color.findair_grey_light)));
        }
    }

    /**
     * Handles when the delete button is clicked.
     * @param forDeletion the medication candidate for deletion.
     * @param sender the view that sent the request.
     */
    private void onDeleteClick(
            final MedicationItem forDeletion
            , View sender)
    {
        // Sends the ordinal, the same identity the diff callback uses, rather than the adapter
        // position.
        deleteListener.onDelete(forDeletion.getOrdinal());
    }

    /**
     * Handles when an item is clicked.
     * @param clickedMedication the medication that was clicked.
     * @param sender the view that the was clicked.
     */
    private void onItemClick(
            final MedicationItem clickedMedication
            , MedicationViewHolder holder, View sender)
    {
        // The listener runs before the highlight, and sender is the row's itemView because the
        // click listener is set there.
        clickListener.onClick(clickedMedication.getOrdinal());
        sender.setBackgroundResource(R.drawable.rect_findair_blue_light_8dp);

        // A null theme is passed, so the color is resolved without theme attributes.
        int whiteText = ResourcesCompat.getColor(holder.itemView.getResources(), R.color.findair_white, null);
        holder.nameText.setTextColor(whiteText);
        holder.typeText.setTextColor(whiteText);
        holder.dosageCountText.setTextColor(whiteText);
        holder.dosagesView.setTextColor(whiteText);

        // Tints the delete icon white so it stays visible on the highlighted background.
        ImageViewCompat.setImageTintList(holder.deleteButton, ColorStateList.valueOf(ContextCompat.getColor(holder.itemView.getContext(), R.color.findair_white)));
    }

    /**
     * Allows comparing medication item for diffing with other items.
     */
    private static class MedicationDiffCallback extends DiffUtil.ItemCallback<MedicationItem>
    {
        //
        // Constructors
        //
        public MedicationDiffCallback()
        {
        }

        //
        // Helper Methods
        //
        @Override
        public boolean areContentsTheSame(final MedicationItem oldItem, final MedicationItem newItem)
        {
            // Calls equals on the old item's first part, title and second part, so those values
            // must be non-null.
            return oldItem.getFirstPart().equals(newItem.getFirstPart())
                    && oldItem.getTitle().equals(newItem.getTitle())
                    && oldItem.getSecondPart().equals(newItem.getSecondPart())
                    && oldItem.getDosageCount() == newItem.getDosageCount()
                    && oldItem.getImageRes() == newItem.getImageRes()
                    ;
        }

        @Override
        public boolean areItemsTheSame(final MedicationItem oldItem, final MedicationItem newItem)
        {
            // Items with the same ordinal are treated as the same row; a changed field then causes
            // a rebind in place.
            return oldItem.getOrdinal() == newItem.getOrdinal();
        }
    }
}
