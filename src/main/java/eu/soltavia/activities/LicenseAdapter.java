/*
 * Shows a list of ProjectInfo entries as rows whose button carries the project name; tapping a row
 * opens that project's first license URL as text/html in whatever app handles ACTION_VIEW.
 * onCreateViewHolder inflates a row, onBindViewHolder fills it and installs a click listener, and
 * openLicenseLink turns the click into the intent. A project with a null or empty license list
 * gives a button that does nothing, and a missing viewer app produces a toast instead of a crash.
 */
package eu.soltavia.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import eu.soltavia.R;
import eu.soltavia.utils.LicenseInfo;
import eu.soltavia.utils.ProjectInfo;

import java.util.List;

class LicenseAdapter extends RecyclerView.Adapter<LicenseAdapter.LicenseViewHolder> {

    /**
     * Kept as the caller's list itself, with no copy, so size and entries are read live from it.
     */
    List<ProjectInfo> items;

    public LicenseAdapter(List<ProjectInfo> items) {
        this.items = items;
    }

    /**
     * Only the first license is used; a null or empty licenseList throws inside the outer try and
     * is swallowed, so the click is silently ignored.
     */
    private static void openLicenseLink(List licenseList, LicenseAdapter.LicenseViewHolder holder, View view) {
        try {
            LicenseInfo license = (LicenseInfo) licenseList.get(0);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(license.getLicenseUrl()), "text/html");
            try {
                holder.itemView.getContext().startActivity(i);
            } catch (ActivityNotFoundException ignored) {
                Toast.makeText(holder.itemView.getContext(), R.string.could_not_find_browser, Toast.LENGTH_LONG).show();
            }
        } catch (NullPointerException | IndexOutOfBoundsException ignored) {}
    }

    @Override
    public void onBindViewHolder(LicenseViewHolder holder, int position) {
        // Looks up the item by the holder's binding position rather than the position argument.
        ProjectInfo item = items.get(holder.getBindingAdapterPosition());
        holder.licenseButton.setText(item.getProjectName());

        List licenseList = item.getLicenses();
        // The list fetched at bind time is captured, and each rebind replaces the listener, so a
        // recycled row opens the license of the project it now shows.
        holder.licenseButton.setOnClickListener(view -> openLicenseLink(licenseList, holder, view));
    }

    @Override
    public LicenseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_license, parent, false);
        return new LicenseViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class LicenseViewHolder extends RecyclerView.ViewHolder {
        public TextView licenseButton;

        public LicenseViewHolder(View itemView) {
            super(itemView);

            licenseButton = itemView.findViewById(R.id.btn_license);
        }
    }
}
