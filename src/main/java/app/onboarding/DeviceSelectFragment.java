/*
 * Shows a vertical list of five inhaler types and reports the tapped one as an InhalerType to a
 * listener. Each tap goes from DeviceTypeAdapter to onDeviceTypeSelected and then to the listener
 * set through setOnDeviceSelectedListener. If no listener has been set, the tap is ignored. The
 * listener is held only in a field, so a newly created instance of this fragment must be given it
 * again.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.soltavia.R;
import eu.soltavia.utils.IntentFilters.InhalerType;
import eu.soltavia.utils.DeviceTypeAdapter;
import eu.soltavia.utils.InhalerEntry;

import java.util.ArrayList;
import java.util.List;

public class DeviceSelectFragment extends Fragment {

    public interface DeviceSelectListener {
        void onDeviceSelected(InhalerType deviceType);
    }

    /**
     * Null until setOnDeviceSelectedListener is called; onDeviceTypeSelected checks for null
     * before each use.
     */
    private DeviceSelectListener listener;

    /**
     * The order of this list is the order on screen. Each entry pairs an InhalerType with its image
     * and label resources.
     */
    private List<InhalerEntry> createDeviceList() {
        List<InhalerEntry> list = new ArrayList<>();
        list.add(new InhalerEntry(InhalerType.PMDI, R.drawable.device_type_pmdi, R.string.findair_one_pmdi));
        list.add(new InhalerEntry(InhalerType.TURBUHALER, R.drawable.device_type_turbuhaler, R.string.findair_one_turbuhaler));
        list.add(new InhalerEntry(InhalerType.ELLIPTA, R.drawable.device_type_ellipta, R.string.findair_one_ellipta));
        list.add(new InhalerEntry(InhalerType.DISKUS, R.drawable.device_type_diskus, R.string.findair_one_diskus));
        list.add(new InhalerEntry(InhalerType.EASYHALER, R.drawable.device_type_easyhaler, R.string.findair_one_easyhaler));
        return list;
    }

    private void onDeviceTypeSelected(InhalerEntry deviceType) {
        if (listener != null) {
            listener.onDeviceSelected(deviceType.getInhalerType());
        }
    }

    private void setupRecyclerView(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.device_types_recycler_view);

        ViewCompat.setOnApplyWindowInsetsListener(recyclerView, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                // Bottom padding equals the system-bar bottom inset so the last row can scroll
                // clear of the navigation bar; other sides are forced to 0.
                v.setPadding(0, 0, 0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
                return insets;
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        // The adapter receives a method reference, so each row tap arrives here with its
        // InhalerEntry.
        DeviceTypeAdapter adapter = new DeviceTypeAdapter(this::onDeviceTypeSelected);
        recyclerView.setAdapter(adapter);
        // The list is rebuilt on every onCreateView, so a recreated view starts with the same five
        // entries in the same order.
        adapter.submitList(createDeviceList());
    }

    public void setOnDeviceSelectedListener(DeviceSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_device, container, false);
        setupRecyclerView(view);
        return view;
    }
}
