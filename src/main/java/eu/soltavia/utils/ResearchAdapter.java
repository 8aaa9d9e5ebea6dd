/*
 * Shows a list of Partner items as research cards inflated from item_research, using ListAdapter
 * diffing so that only changed rows are rebound. onCreateViewHolder inflates a row whose holder
 * caches its views, and onBindViewHolder fills the title and researcher details and wires the
 * terms button to the listener given at construction. ResearchDiffCallback matches rows by partner
 * user id and compares their content by research name and researcher name.
 */
package eu.soltavia.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

import eu.soltavia.R;

/**
 * This class extends a RecyclerView Adapter class for binding research names with corresponding
 * information to the users.
 */
public class ResearchAdapter extends ListAdapter<Partner, ResearchAdapter.ResearchViewHolder> {

    /**
     * The listener to return the clicked Research terms for the user to view them.
     */
    private final ResearchTermsListener termsListener;

    /**
     * The diff callback lets submitted lists be compared against the current list, and the
     * listener is shared by every row's terms button.
     */
    public ResearchAdapter(ResearchTermsListener termsListener) {
        super(new ResearchDiffCallback());
        this.termsListener = termsListener;
    }

    private void onTermsButtonClicked(Partner partner, View v) {
        // Passes the partner's long terms and its user id to the listener; the clicked view is not
        // used.
        termsListener.onTermsClick(partner.getLongTerms(), partner.getPartnersUserId());
    }

    @Override
    public void onBindViewHolder(ResearchViewHolder holder, int position) {
        Partner currentPartner = getItem(position);
        String partnerResearchName = currentPartner.getResearchName();

        // The default value for the research name is set if it is not given
        holder.titleView.setText(currentPartner.getResearchName() != null
                ? partnerResearchName
                : holder.itemView.getResources().getString(R.string.you_are_participating_in_research)
        );

        // Both branches set both visibilities because holders are recycled, so a row reused from
        // another partner could otherwise keep a stale layout. With a researcher name, the
        // researcher row shows and the more-information text hides; with none, the reverse.
        if (currentPartner.getResearcherName() != null) {
            // Display the researcher name for the currently bound ViewHolder
            holder.researcherNameView.setText(currentPartner.getResearcherName());

            // Hide some additional information
            holder.moreInfoView.setVisibility(View.GONE);
            holder.researcherFieldLayout.setVisibility(View.VISIBLE);
        } else {
            // Bring back the additional information
            holder.moreInfoView.setVisibility(View.VISIBLE);
            holder.researcherFieldLayout.setVisibility(View.GONE);
        }

        // The lambda captures the partner for this bind, and each rebind replaces it, so a
        // recycled row never reports an earlier partner's terms.
        holder.termsButton.setOnClickListener((v) -> {
            onTermsButtonClicked(currentPartner, v);
        });
    }

    @Override
    public ResearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_research, parent, false);
        return new ResearchViewHolder(view);
    }

    public interface ResearchTermsListener {
        /**
         * Returns the clicked terms
         *
         * @param terms      Terms
         * @param partnersId Id
         */
        void onTermsClick(String terms, String partnersId);
    }

    public static class ResearchViewHolder extends RecyclerView.ViewHolder {

        // View components from item_research.xml
        TextView titleView;
        TextView researcherNameView;
        TextView moreInfoView;
        TextView termsButton;
        LinearLayout researcherFieldLayout;

        public ResearchViewHolder(View v) {
            super(v);

            // Each cast expects the matching view type in item_research; findViewById returns null
            // for a missing id.
            titleView = (TextView) v.findViewById(R.id.research_title);
            researcherNameView = (TextView) v.findViewById(R.id.researcher_name);
            moreInfoView = (TextView) v.findViewById(R.id.more_information_text);
            termsButton = (TextView) v.findViewById(R.id.research_terms_button);
            researcherFieldLayout = (LinearLayout) v.findViewById(R.id.researcher_field);
        }
    }

    private static class ResearchDiffCallback extends DiffUtil.ItemCallback<Partner> {
        @Override
        public boolean areContentsTheSame(Partner oldItem, Partner newItem) {
            // Compares researcher names while allowing null: both null counts as equal, and
            // exactly one null counts as different.
            if (oldItem.getResearcherName() == null ? newItem.getResearcherName() != null
                    : !oldItem.getResearcherName().equals(newItem.getResearcherName())) {
                return false;
            }

            // The same null-aware comparison is applied to research names across the next three
            // steps, so equals below is reached only when both are non-null.
            if ((oldItem.getResearchName() == null && newItem.getResearchName() != null) ||
                    (oldItem.getResearchName() != null && newItem.getResearchName() == null)) {
                return false;
            }

            if (oldItem.getResearchName() == null && newItem.getResearchName() == null) {
                return true;
            }

            return oldItem.getResearchName().equals(newItem.getResearchName());
        }

        @Override
        public boolean areItemsTheSame(Partner oldItem, Partner newItem) {
            // Rows match by partner user id, so equals is called on the old item's id, which must
            // not be null.
            return oldItem.getPartnersUserId().equals(newItem.getPartnersUserId());
        }
    }
}
