package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import eu.soltavia.R;
import eu.soltavia.utils.IntentFilters;
import eu.soltavia.utils.OnCompleteListener;

/**
 * Last step of the connection flow, shown once the device is saved for its slot. It names the
 * connected device type from the "eu.soltavia.deviceTypeExtra" argument, and its done button
 * hands over to the OnCompleteListener, which ends the flow.
 */
public class ConfigurationFragment extends Fragment {

    private OnCompleteListener onCompleteListener;

    public void setOnCompleteListener(OnCompleteListener listener) {
        this.onCompleteListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_configuration, container, false);
        IntentFilters.InhalerType type = getArguments() != null
                ? (IntentFilters.InhalerType) getArguments().getSerializable("eu.soltavia.deviceTypeExtra")
                : null;
        TextView deviceName = view.findViewById(R.id.configured_device_name);
        deviceName.setText(getDeviceName(type));
        TextView status = view.findViewById(R.id.configuration_status);
        status.setText(R.string.connected);
        Button doneButton = view.findViewById(R.id.configuration_done_button);
        doneButton.setText(R.string.done);
        doneButton.setOnClickListener(v -> {
            if (onCompleteListener != null) {
                onCompleteListener.onComplete();
            }
        });
        return view;
    }

    // The names match the entries of the device type list; without a type the pMDI name is used.
    private static int getDeviceName(IntentFilters.InhalerType type) {
        if (type == null) {
            return R.string.findair_one_pmdi;
        }
        switch (type) {
            case TURBUHALER:
                return R.string.findair_one_turbuhaler;
            case ELLIPTA:
                return R.string.findair_one_ellipta;
            case DISKUS:
                return R.string.findair_one_diskus;
            case EASYHALER:
                return R.string.findair_one_easyhaler;
            default:
                return R.string.findair_one_pmdi;
        }
    }
}
