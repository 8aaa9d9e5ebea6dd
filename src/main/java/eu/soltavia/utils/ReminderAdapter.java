/*
 * Shows medication reminders as rows with taken and not-taken buttons, plus extraCount trailing
 * rows. The public reminders list is the data, and getItemCount adds extraCount to its size.
 * getItemViewType returns the position, so each position gets its own view type, and
 * onCreateViewHolder picks the layout from extraCount and from whether reminders is empty. Binding
 * reads the stored user's drug and the paired device address from SharedPreferences to decide
 * whether the taken button works. Clicks forward to the Home activity and log an analytics event.
 * They then remove the row, or switch to a no-more-reminders message when it was the only one.
 */
package eu.soltavia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.models.nosql.ReminderDO;
import com.google.firebase.analytics.FirebaseAnalytics;

import eu.soltavia.R;
import eu.soltavia.activities.Home;

import java.util.ArrayList;
import java.util.Locale;

public class ReminderAdapter extends RecyclerView.Adapter<ReminderAdapter.ReminderViewHolder> {

    /**
     * Changed in place by removeItem, so any other holder of this list sees the removals.
     */
    public ArrayList<ReminderDO> reminders;
    Home activity;
    /**
     * Counts rows after the reminders. A taken click sets it to 1 once reminders is empty, which
     * also makes onCreateViewHolder inflate the empty layout.
     */
    int extraCount;
    /**
     * Chooses between the two no-more-reminders strings when binding with an empty list.
     */
    boolean showEmptyMessage;

    public ReminderAdapter(ArrayList<ReminderDO> reminders, Home activity, int extraCount, boolean showEmptyMessage) {
        this.reminders = reminders;
        this.activity = activity;
        this.extraCount = extraCount;
        this.showEmptyMessage = showEmptyMessage;
    }

    public static class ReminderViewHolder extends RecyclerView.ViewHolder {
        public ReminderViewHolder(View itemView) {
            super(itemView);

            drugName = itemView.findViewById(R.id.drug_item_name);
            drugTime = itemView.findViewById(R.id.drug_time_reminder);
            takenImage = itemView.findViewById(R.id.drug_taken_img);
            dosageText = itemView.findViewById(R.id.drug_amount_usage);
            takenButton = itemView.findViewById(R.id.drug_taken);
            notTakenButton = itemView.findViewById(R.id.drug_not_taken);
            addLayout = itemView.findViewById(R.id.add_layout);
            deviceIcon = itemView.findViewById(R.id.findairIV);
            noMoreRemindersText = itemView.findViewById(R.id.no_more_reminders_today);
            // These defaults are captured from the freshly inflated layout. The unlocked branch of
            // bind uses them to undo the dimmed, device-locked styling on a holder that was bound
            // locked before.
            defaultBackground = itemView.getBackground();
            // The null guards cover layouts that lack these views, since findViewById then returns
            // null.
            defaultTakenAlpha = takenImage != null ? takenImage.getAlpha() : 1f;
            defaultDeviceIconVisibility = deviceIcon != null ? deviceIcon.getVisibility() : View.GONE;
        }

        public TextView drugName;
        public TextView drugTime;
        public ImageView takenImage;
        public TextView dosageText;
        public ImageView takenButton;
        public ImageView notTakenButton;
        public LinearLayout addLayout;
        public ImageView deviceIcon;
        public TextView noMoreRemindersText;
        Drawable defaultBackground;
        float defaultTakenAlpha;
        int defaultDeviceIconVisibility;
    }

    /**
     * The list is shortened before notifyItemRemoved and notifyItemRangeChanged run, so getItemCount() already excludes the removed
     * row. An out-of-range position changes nothing.
     */
    public void removeItem(int position) {
        try {
            reminders.remove(position);
            notifyItemRemoved(position);
            // Rebinds every row from position onward, so handlers and bundles that captured
            // bind-time positions get fresh values.
            notifyItemRangeChanged(position, getItemCount());
        } catch (IndexOutOfBoundsException e) {
            // Position is no longer in the list; nothing to remove.
        }
    }

    @Override
    public void onBindViewHolder(ReminderViewHolder holder, int position) {
        // With no reminders, the bound row only gets message text, so noMoreRemindersText must
        // exist in the layout that was inflated.
        if (reminders.isEmpty()) {
            if (showEmptyMessage) {
                holder.noMoreRemindersText.setText(holder.itemView.getResources().getString(R.string.no_more_reminders2));
            }  else {
                holder.noMoreRemindersText.setText(holder.itemView.getResources().getString(R.string.no_more_reminders1));
            }
        } else {
            Bundle bundle = new Bundle();
            // The user id stored under "userId" names a second preferences file, which holds that
            // user's settings, including the drug id under "drug".
            SharedPreferences prefs =
                    holder.itemView.getContext().getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
            String userId = prefs.getString("userId", "");
            SharedPreferences userPref =
                    holder.itemView.getContext().getSharedPreferences(userId, Context.MODE_PRIVATE);

            // Trailing extra rows have positions at or past the list size; they stop here before
            // any reminder view is touched.
            if (holder.getBindingAdapterPosition() >= reminders.size()) {
                return;
            }
            ReminderDO current = reminders.get(holder.getBindingAdapterPosition());


            bundle.putInt("nr_in_list", holder.getBindingAdapterPosition());
            bundle.putString("source", "manual_add");
            String deviceAddress = Prefs.getBlueDeviceAddress(holder.itemView.getContext());
            // The comparison is on strings: the stored int drug id, or -1 when absent, becomes
            // text to match ReminderDO's string id.
            boolean isUserDrug = current.getDrugId().equals(
                    String.valueOf(userPref.getInt("drug", -1)));
            // A blank address counts as no device paired.
            boolean noDeviceConnected = deviceAddress.isBlank();

            // For the user's own drug with a paired device, the taken action is disabled and
            // dimmed to alpha 0.2, and the device icon is shown. No taken click listener is set in
            // this branch.
            if (isUserDrug && !noDeviceConnected) {
                holder.takenButton.setClickable(false);
                holder.takenImage.setClickable(false);
                holder.takenImage.setAlpha(.2f);
                holder.deviceIcon.setVisibility(View.VISIBLE);
                holder.itemView.setBackground(holder.itemView.getContext().getResources().
                        getDrawable(R.drawable.rect_transparent_8dp_stroke_findair_grey_background_1dp));
            } else {
                holder.takenButton.setClickable(true);
                holder.takenImage.setClickable(true);
                // Restores the values captured at construction, so a holder bound earlier in the
                // locked state looks normal again.
                holder.takenImage.setAlpha(holder.defaultTakenAlpha);
                holder.deviceIcon.setVisibility(holder.defaultDeviceIconVisibility);
                holder.itemView.setBackground(holder.defaultBackground);
                holder.takenButton.setOnClickListener(view -> {
                    activity.handleReminderAction(holder.itemView.getContext(), current, true, true);

                    activity.showParameterAddedNotification(activity.getString(R.string.usage_added));

                    // The last reminder is not removed. Instead this row hides its add layout and
                    // shows the message in its place, leaving the list at size one.
                    if (reminders.size() == 1) {
                        holder.addLayout.setVisibility(View.GONE);

                        holder.noMoreRemindersText.setVisibility(View.VISIBLE);

                        holder.noMoreRemindersText.setText(holder.itemView.getResources().getString(R.string.no_more_reminders1));
                    } else {
                        // holder.getBindingAdapterPosition() is read at click time, unlike the bind-time position used by
                        // the not-taken button.
                        removeItem(holder.getBindingAdapterPosition());
                    }

                    // Report to analytics that the medication was taken
                    bundle.putBoolean("taken", true);
                    // The bundle was filled at bind time, so it carries the bind-time list
                    // position and the "manual_add" source along with the taken flag.
                    FirebaseAnalytics.getInstance(holder.itemView.getContext()).logEvent("btn_add_usage", bundle);

                    if (reminders.isEmpty()) {
                        extraCount = 1;
                    }
                });
            }

            holder.drugName.setText(current.getDrugName());
            // getDate is a double of epoch milliseconds; Math.round turns it into a long for the
            // time formatter.
            holder.drugTime.setText(DateFormatProvider.getTimeFormat(
                    holder.itemView.getContext(), Locale.getDefault()).format(
                            Math.round(current.getDate())));
            // The dosage is rounded to a whole number, so 1.5 shows as 2.
            holder.dosageText.setText(holder.itemView.getResources().getString(R.string.dosage) + ": " +
                    Math.round(current.getDosage()));

            // Unlike the taken listener, this one is set in both branches, so not-taken still
            // works when the taken action is locked to the device.
            holder.notTakenButton.setOnClickListener(view -> {
                activity.handleReminderAction(holder.itemView.getContext(), current, false, true);

                if (reminders.size() == 1) {
                    holder.addLayout.setVisibility(View.GONE);
                    holder.noMoreRemindersText.setVisibility(View.VISIBLE);
                    holder.noMoreRemindersText.setText(holder.itemView.getResources().getString(R.string.no_more_reminders1));
                } else {
                    removeItem(position);
                }

                // This reuses the same bind-time bundle as the taken path, with taken set to
                // false.
                bundle.putBoolean("taken", false);
                FirebaseAnalytics.getInstance(holder.itemView.getContext()).logEvent("btn_add_usage", bundle);
            });
        }
    }

    @Override
    public ReminderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v;

        // When extraCount is 1, every position gets the empty layout. Otherwise a non-empty list
        // gets the reminder row layout and an empty list the empty layout.
        if (extraCount == 1) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.empty_layout, parent, false);
        } else {
            if (reminders.size() > 0) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.add_usage_item, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.empty_layout, parent, false);
            }
        }

        return new ReminderAdapter.ReminderViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // Three reminders with extraCount 0 give three rows; an empty list with extraCount 1 gives
        // a single row that shows the message.
        return reminders.size() + extraCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView reuses a holder only for the same
        // position and calls onCreateViewHolder per position.
        return position;
    }
}
