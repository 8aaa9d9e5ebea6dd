/*
 * Shows the hardware variants available for one inhaler type as a vertical list and reports the
 * user's pick to a listener supplied by the host. onCreate reads the type from the fragment
 * arguments, onCreateView inflates the layout, and setupRecycler fills a DeviceVariantAdapter with
 * the list from buildVariants. A tap on a row goes through onVariantSelected, which hands that
 * entry's endPicker() value to the VariantListener, so setVariantListener must be called before
 * the list can be tapped. When the fragment is destroyed, the optional DismissListener is told.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import eu.soltavia.R;
import eu.soltavia.utils.IntentFilters;
import eu.soltavia.utils.ReminderSchedule;
import eu.soltavia.utils.DeviceVariantAdapter;

import java.util.ArrayList;
import java.util.List;

public class DeviceVariantFragment extends Fragment {

    /**
     * Set only in onCreate from the arguments; buildVariants switches on it, so the fragment must
     * be created with the type stored under the key read there before its view is built.
     */
    private IntentFilters.InhalerType deviceType;
    /**
     * Required, with no null check: onVariantSelected calls it directly on every row tap.
     */
    private VariantListener variantListener;

    /**
     * Optional; onDestroy skips the call while it is still null.
     */
    private DismissListener dismissListener = null;

    // MARK: - Build catalog based on device type

    private List<ReminderSchedule> buildVariants() {
        // Each entry holds the type, a color, title and description strings, a color name, a large
        // and a small drawable, and a tint color. A type with no case in the switch leaves this
        // list empty, so the recycler shows no rows.
        List<ReminderSchedule> variants = new ArrayList<>();

        switch (deviceType) {
            case PMDI:
                // The pMDI type is the only one with two entries, blue and red, which differ in
                // their description strings; every other case adds exactly one entry.
                variants.add(new ReminderSchedule(
                        deviceType,
                        IntentFilters.InhalerColor.BLUE,
                        R.string.findair_one_pmdi,
                        R.string.rescue_medications_instrumental,
                        R.string.blue,
                        R.drawable.device_variant_pmdi_blue,
                        R.drawable.device_variant_pmdi_blue_icon,
                        R.color.fa_blue
                ));
                variants.add(new ReminderSchedule(
                        deviceType,
                        IntentFilters.InhalerColor.RED,
                        R.string.findair_one_pmdi,
                        R.string.regular_medications_instrumental,
                        R.string.red,
                        R.drawable.device_variant_pmdi_red,
                        R.drawable.device_variant_pmdi_red_icon,
                        R.color.fa_red
                ));
                break;

            case ELLIPTA:
                variants.add(new ReminderSchedule(
                        deviceType,
                        IntentFilters.InhalerColor.GREY,
                        R.string.findair_one_ellipta,
                        R.string.ellipta_inhalers_instrumental,
                        R.string.grey,
                        R.drawable.device_variant_ellipta_grey,
                        R.drawable.device_variant_ellipta_grey_icon,
                        R.color.findair_grey_light
                ));
                break;

            case EASYHALER:
                variants.add(new ReminderSchedule(
                        deviceType,
                        IntentFilters.InhalerColor.BLUE,
                        R.string.findair_one_easyhaler,
                        R.string.easyhaler_inhalers_instrumental,
                        R.string.blue,
                        R.drawable.device_variant_easyhaler_blue,
                        R.drawable.device_variant_easyhaler_blue_icon,
                        R.color.fa_blue
                ));
                break;

            case TURBUHALER:
                variants.add(new ReminderSchedule(
                        deviceType,
                        IntentFilters.InhalerColor.GREY,
                        R.string.findair_one_turbuhaler,
                        R.string.turbuhaler_inhalers_instrumental,
                        R.string.grey,
                        R.drawable.device_variant_turbuhaler_grey,
                        R.drawable.device_variant_turbuhaler_grey_icon,
                        R.color.findair_grey_light
                ));
                break;

            case DISKUS:
                variants.add(new ReminderSchedule(
                        deviceType,
                        IntentFilters.InhalerColor.GREY,
                        R.string.findair_one_diskus,
                        R.string.diskus_inhalers_instrumental,
                        R.string.grey,
                        R.drawable.device_variant_diskus_grey,
                        R.drawable.device_variant_diskus_grey_icon,
                        R.color.findair_grey_light
                ));
                break;
        }
        return variants;
    }

    // MARK: - Actions

    private void onVariantSelected(ReminderSchedule variant) {
        // Only the value from endPicker() goes back to the host, which by the listener's signature
        // is an InhalerColor; the rest of the entry stays inside this fragment.
        variantListener.onSelected(variant.endPicker());
    }

    // MARK: - UI

    private void setupRecycler(View view) {
        RecyclerView recycler = view.findViewById(R.id.device_variants_recycler_view);

        // Dynamic bottom padding to avoid overlapping with system navigation bar
        ViewCompat.setOnApplyWindowInsetsListener(recycler, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                // Left, top and right padding are all set to zero and the bottom follows the
                // system bar height, so the last row can scroll above the navigation bar.
                Insets sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                int bottom = sysBars.bottom;  // Use only bottom inset for consistency

                // Apply bottom padding
                v.setPadding(0, 0, 0, bottom);

                // The insets are returned unchanged, so this listener only reads them.
                return insets;
            }
        });

        recycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The adapter gets onVariantSelected as its click callback, which is how a tapped row
        // reaches the listener.
        ListAdapter<ReminderSchedule, DeviceVariantAdapter.DeviceVariantViewHolder> adapter =
                new DeviceVariantAdapter(this::onVariantSelected);
        recycler.setAdapter(adapter);

        // The list is built fresh each time the view is created and handed to the ListAdapter,
        // which diffs it against any list it held before.
        adapter.submitList(buildVariants());
    }

    public interface DismissListener {
        void onDismiss();
    }

    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    public interface VariantListener {
        void onSelected(IntentFilters.InhalerColor color);
    }

    public void setVariantListener(VariantListener listener) {
        this.variantListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The cast expects the stored Serializable to be an InhalerType; without arguments,
            // deviceType keeps its default.
            this.deviceType = (IntentFilters.InhalerType) getArguments().getSerializable("eu.soltavia.deviceTypeExtra");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_device_variant, container, false);
        setupRecycler(view);
        return view;
    }

    @Override
    public void onDestroy() {
        // The host is told before super.onDestroy runs, whatever the reason for the destruction.
        if (dismissListener != null) dismissListener.onDismiss();
        super.onDestroy();
    }

}
