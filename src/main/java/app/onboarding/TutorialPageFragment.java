/*
 * Fills one tutorial page for a given inhaler type and page number, both read from the fragment
 * arguments in onCreate. bindPage sets the title, description and image for that pair. Page 1
 * shows how to activate the device and page 2 how to attach it to the inhaler. Page 3 uses a title
 * and text shared by all types about placing the device near the phone, with a type-specific
 * image. Within each page, resources are chosen by switching over the same five inhaler types.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import eu.soltavia.R;
import eu.soltavia.utils.IntentFilters;

public class TutorialPageFragment extends Fragment {
    /**
     * A switch over this field throws NullPointerException when it is null, so pages 1 to 3 need
     * the device type in their arguments.
     */
    private IntentFilters.InhalerType deviceType;
    /**
     * Counted from 1, because DeviceTutorialFragment passes the pager position plus one. The value
     * is 0 when there are no arguments or the key is missing, and 0 matches no case.
     */
    private int pageNumber;

    /**
     * A page number other than 1, 2 or 3 leaves the inflated layout untouched. An inhaler type
     * outside the listed cases leaves that page's type-specific views unset.
     */
    private void bindPage(View view) {
        switch (pageNumber) {
            case 1:
                ((TextView) view.findViewById(R.id.tutorial_title)).setText(R.string.activate_your_device);
                // The same five types repeat in each page's switch, so a new inhaler type needs a
                // case in all three switches to get its text and image.
                switch (deviceType) {
                    case ELLIPTA:
                        ((TextView) view.findViewById(R.id.tutorial_description)).setText(R.string.activate_ellipta);
                        ((ImageView) view.findViewById(R.id.tutorial_image)).setImageResource(R.drawable.activate_ellipta);
                        break;
                    case TURBUHALER:
                        ((TextView) view.findViewById(R.id.tutorial_description)).setText(R.string.activate_turbuhaler);
                        ((ImageView) view.findViewById(R.id.tutorial_image)).setImageResource(R.drawable.activate_turbuhaler);
                        break;
                    case PMDI:
                        ((TextView) view.findViewById(R.id.tutorial_description)).setText(R.string.activate_pmdi);
                        ((ImageView) view.findViewById(R.id.tutorial_image)).setImageResource(R.drawable.activate_pmdi);
                        break;
                    case EASYHALER:
                        ((TextView) view.findViewById(R.id.tutorial_description)).setText(R.string.activate_easyhaler);
                        ((ImageView) view.findViewById(R.id.tutorial_image)).setImageResource(R.drawable.activate_easyhaler);
                        break;
                    case DISKUS:
                        ((TextView) view.findViewById(R.id.tutorial_description)).setText(R.string.activate_diskus);
                        ((ImageView) view.findViewById(R.id.tutorial_image)).setImageResource(R.drawable.activate_diskus);
                        break;
                }
                break;
            case 2:
                ((TextView) view.findViewById(R.id.tutorial_title)).setText(R.string.attach_device_to_inhaler);
                switch (deviceType) {
                    case ELLIPTA:
                        ((TextView) view.findViewById(R.id.tutorial_description)).setText(R.string.attach_ellipta);
                        ((ImageView) view.findViewById(R.id.tutorial_image)).setImageResource(R.drawable.attach_ellipta);
                        break;
                    case TURBUHALER:
                        ((TextView) view.findViewById(R.id.tutorial_description)).setText(R.string.attach_turbuhaler);
                        ((ImageView) view.findViewById(R.id.tutorial_image)).setImageResource(R.drawable.attach_turbuhaler);
                        break;
                    case PMDI:
                        ((TextView) view.findViewById(R.id.tutorial_description)).setText(R.string.attach_pmdi);
                        ((ImageView) view.findViewById(R.id.tutorial_image)).setImageResource(R.drawable.attach_pmdi);
                        break;
                    case EASYHALER:
                        ((TextView) view.findViewById(R.id.tutorial_description)).setText(R.string.attach_easyhaler);
                        ((ImageView) view.findViewById(R.id.tutorial_image)).setImageResource(R.drawable.attach_easyhaler);
                        break;
                    case DISKUS:
                        ((TextView) view.findViewById(R.id.tutorial_description)).setText(R.string.attach_diskus);
                        ((ImageView) view.findViewById(R.id.tutorial_image)).setImageResource(R.drawable.attach_diskus);
                        break;
                }
                break;
            case 3:
                ((TextView) view.findViewById(R.id.tutorial_title)).setText(R.string.place_close_to_your_phone);
                ((TextView) view.findViewById(R.id.tutorial_description)).setText(R.string.place_close_to_your_phone_description);
                // The title and description are set before this switch, so page 3 shows its text
                // even for a type with no image case.
                switch (deviceType) {
                    case ELLIPTA:
                        ((ImageView) view.findViewById(R.id.tutorial_image)).setImageResource(R.drawable.connect_ellipta);
                        break;
                    case TURBUHALER:
                        ((ImageView) view.findViewById(R.id.tutorial_image)).setImageResource(R.drawable.connect_turbuhaler);
                        break;
                    case PMDI:
                        ((ImageView) view.findViewById(R.id.tutorial_image)).setImageResource(R.drawable.connect_pmdi);
                        break;
                    case EASYHALER:
                        ((ImageView) view.findViewById(R.id.tutorial_image)).setImageResource(R.drawable.connect_easyhaler);
                        break;
                    case DISKUS:
                        ((ImageView) view.findViewById(R.id.tutorial_image)).setImageResource(R.drawable.connect_diskus);
                        break;
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here, before onCreateView calls bindPage, so both fields are ready
        // when the views are filled.
        if (this.getArguments() != null) {
            deviceType = (IntentFilters.InhalerType) this.getArguments().getSerializable("eu.soltavia.deviceTypeExtra");
            pageNumber = this.getArguments().getInt("eu.soltavia.tutorialPageExtra");
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // pager's container itself.
        View root = inflater.inflate(R.layout.fragment_device_connection_tutorial_page, container, false);
        // Runs on every view creation, so resources are applied again whenever the pager recreates
        // this page's view.
        bindPage(root);
        return root;
    }
}
