/*
 * Builds one page of a tutorial on letting the app run in the background, configured by the public
 * fields layoutRes, pageIndex and deviceKey, which are set before the view is created. Page 0 only
 * wires the navigation bar's back button. On devices from a fixed brand and manufacturer list,
 * page 1 becomes an autostart page whose button asks AutostartHelper to enable background running,
 * and later pages shift back one step through tutorialOffset. Other pages build drawable and
 * string resource names from deviceKey and the shifted step. A settings button appears on a final
 * step; it logs an analytics event and opens the system settings.
 */
package app.onboarding;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.designlibrary.FindAirNavigationBar;

import java.util.Locale;

import autostart.AutostartHelper;

public class RunInBackgroundFragment extends Fragment {
    FirebaseAnalytics analytics;

    /**
     * Default layout. It is replaced by the autostart layout on page 1 for listed devices.
     */
    public int layoutRes = R.layout.fragment_why_allow_run_in_background;
    public int pageIndex = 0;
    public String deviceKey = null;
    /**
     * Either 0 or -1. The step used in resource names is pageIndex + tutorialOffset, so page 3 on
     * a listed device reads step 2.
     */
    public int tutorialOffset = 0;

    /**
     * These three back handlers all go through the OnBackPressedDispatcher, the same path as the
     * system back key.
     */
    private void onNavBack(View view) {
        requireActivity().getOnBackPressedDispatcher().onBackPressed();
    }

    private void onAutostartBack(View view) {
        requireActivity().getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Calls enableBackgroundRun with both flags true. A SecurityException is only logged, and the
     * page stays as it is.
     */
    private void onAutostartEnable(View view) {
        try {
            AutostartHelper asHelper = AutostartHelper.Companion.getManager();
            asHelper.enableBackgroundRun(requireContext(), true, true);
        } catch (SecurityException e) {
            Log.e("RunAppInBackground", e.getMessage());
        }
    }

    private void onRunInBackgroundBack(View view) {
        requireActivity().getOnBackPressedDispatcher().onBackPressed();
    }

    private void openSettings(View view) {
        analytics.logEvent("btn_background_go_to_settings", new Bundle());
        // ACTION_SETTINGS opens the top-level system settings screen, and the analytics event is
        // logged before the launch.
        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        startActivityForResult(intent, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the layoutRes set by the host. On page 1 of a listed device this view is
        // discarded and replaced below.
        ViewGroup v = (ViewGroup) inflater.inflate(layoutRes, container, false);
        analytics = FirebaseAnalytics.getInstance(requireContext());

        // One brand counts only on API level P (28) or later. The last manufacturer test uses a
        // case-sensitive contains, while the others use case-insensitive equality.
        boolean isSpecialDevice = Build.BRAND.equalsIgnoreCase("xiaomi") ||
                Build.BRAND.equalsIgnoreCase("Letv") ||
                Build.BRAND.equalsIgnoreCase("Honor") ||
                (Build.BRAND.equalsIgnoreCase("Huawei") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ||
                Build.MANUFACTURER.equalsIgnoreCase("oppo") || Build.MANUFACTURER.contains("vivo");
        // The -1 makes room for the extra autostart page at index 1. Page 2 on these devices and
        // page 1 elsewhere both load step 1.
        if (isSpecialDevice)
            tutorialOffset = -1;

        // Page 0 keeps the inflated layoutRes and only wires the navigation bar's back button.
        if (pageIndex == 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;

            FindAirNavigationBar findAirNavigationBar =
                    v.findViewById(R.id.navigation_bar);
            findAirNavigationBar.setLeftButtonClickListener(this::onNavBack);

        } else if (isSpecialDevice && pageIndex == 1) {
            // Records the autostart layout in layoutRes and inflates it in place of the view
            // inflated above.
            layoutRes = R.layout.fragment_autostart_tutorial;
            v = (ViewGroup) inflater.inflate(R.layout.fragment_autostart_tutorial, container, false);

            FindAirNavigationBar findAirNavigationBar = v.findViewById(R.id.navigation_bar);
            findAirNavigationBar.setLeftButtonClickListener(this::onAutostartBack);

            ImageView imgAutostartTutorial = v.findViewById(R.id.imgAutostart);

            // Uses the Polish screenshot when the default locale's language code is "pl", and the
            // English one otherwise.
            if (Locale.getDefault().getLanguage().equals("pl"))
                imgAutostartTutorial.setImageDrawable(ResourcesCompat.getDrawable(requireContext().getResources(), R.drawable.autostart_pl, null));
            else
                imgAutostartTutorial.setImageDrawable(ResourcesCompat.getDrawable(requireContext().getResources(), R.drawable.autostart_eng, null));

            FindAirButton btnAutostart = v.findViewById(R.id.btnRunInBackgroundAutostart);
            btnAutostart.setOnClickListener(this::onAutostartEnable);
        } else {
            // Every branch of the switch, including default, assigns drawableName before the try
            // below reads it. textName keeps its initial value unless a case overrides it.
            String drawableName;
            String textName = "run_in_background";
            ImageView img = v.findViewById(R.id.imgRunAppInBackground);
            TextView txtBackgroundTutorial = v.findViewById(R.id.txtRunAppInBackground);
            TextView txtTutorial = v.findViewById(R.id.txtRunAppInBackgroundTutorial);
            FindAirButton btnRunInBackgroundOk = v.findViewById(R.id.btnRunInBackgroundOK);
            ImageView backButton = v.findViewById(R.id.backAppInBackground);

            backButton.setOnClickListener(this::onRunInBackgroundBack);
            // Hidden by default. It is shown at step 3 for meizueng, at step 5 for asuseng and
            // unlisted keys, and at step 6 for any key.
            btnRunInBackgroundOk.setVisibility(View.INVISIBLE);
            btnRunInBackgroundOk.setOnClickListener(this::openSettings);
            // deviceKey selects the name prefixes, and any unlisted key falls to the default
            // prefixes. For example, key "x" on page 4 of an unlisted device gives sa3eng_4 and
            // sa3_tutorial4.
            switch (deviceKey) {
                // Meizu and Sony keep "run_in_background" as textName. Their step text goes into
                // txtTutorial, and their drawable is named "_" plus the step. These lookups sit
                // outside the try below.
                case "meizueng":
                    drawableName = "_" + (pageIndex + tutorialOffset);
                    int stepTextId = getResources().getIdentifier("meizu_tutorial" + (pageIndex + tutorialOffset), "string", requireContext().getPackageName());
                    txtTutorial.setText(v.getResources().getString(stepTextId));
                    txtTutorial.setVisibility(View.VISIBLE);
                    txtBackgroundTutorial.setTextSize(24);
                    txtBackgroundTutorial.setText(v.getResources().getString(R.string.run_in_background));
                    if (pageIndex + tutorialOffset == 3)
                        btnRunInBackgroundOk.setVisibility(View.VISIBLE);
                    break;
                case "wikoeng":
                    drawableName = "wiko_" + (pageIndex + tutorialOffset);
                    textName = "wiko_tutorial" + (pageIndex + tutorialOffset);
                    break;
                case "asuseng":
                    drawableName = "asus_" + (pageIndex + tutorialOffset);
                    textName = "asus_tutorial" + (pageIndex + tutorialOffset);
                    if (pageIndex + tutorialOffset == 5)
                        btnRunInBackgroundOk.setVisibility(View.VISIBLE);
                    break;
                case "mieng":
                    drawableName = "mieng_" + (pageIndex + tutorialOffset);
                    textName = "xiaomi_tutorial" + (pageIndex + tutorialOffset);
                    break;
                // Uses the same text names as mieng; only the drawable prefix differs. The sOthers
                // and p30 pairs follow the same pattern.
                case "mipl":
                    drawableName = "mipl_" + (pageIndex + tutorialOffset);
                    textName = "xiaomi_tutorial" + (pageIndex + tutorialOffset);
                    break;
                case "s10eng":
                    drawableName = "s10_" + (pageIndex + tutorialOffset);
                    textName = "samsung_tutorial" + (pageIndex + tutorialOffset);
                    break;
                case "sOthersEng":
                    drawableName = "s_others_eng_" + (pageIndex + tutorialOffset);
                    textName = "s_others_tutorial" + (pageIndex + tutorialOffset);
                    break;
                case "sOthersPl":
                    drawableName = "s_others_pl_" + (pageIndex + tutorialOffset);
                    textName = "s_others_tutorial" + (pageIndex + tutorialOffset);
                    break;
                case "p30eng":
                    drawableName = "p30eng_" + (pageIndex + tutorialOffset);
                    textName = "p30_tutorial" + (pageIndex + tutorialOffset);
                    break;
                case "p30pl":
                    drawableName = "p30pl_" + (pageIndex + tutorialOffset);
                    textName = "p30_tutorial" + (pageIndex + tutorialOffset);
                    break;
                case "sonyeng":
                    drawableName = "_" + (pageIndex + tutorialOffset);
                    stepTextId = getResources().getIdentifier("sony_tutorial" + (pageIndex + tutorialOffset), "string", requireContext().getPackageName());
                    txtTutorial.setText(v.getResources().getString(stepTextId));
                    txtTutorial.setVisibility(View.VISIBLE);
                    txtBackgroundTutorial.setTextSize(24);
                    txtBackgroundTutorial.setText(v.getResources().getString(R.string.run_in_background));
                    break;
                case "onepluseng":
                    drawableName = "oneplus6eng_" + (pageIndex + tutorialOffset);
                    textName = "oneplus_tutorial" + (pageIndex + tutorialOffset);
                    break;
                default:
                    drawableName = "sa3eng_" + (pageIndex + tutorialOffset);
                    textName = "sa3_tutorial" + (pageIndex + tutorialOffset);
                    if (pageIndex + tutorialOffset == 5)
                        btnRunInBackgroundOk.setVisibility(View.VISIBLE);
            }
            // Checked after the switch, so step 6 shows the button whatever the key.
            if (pageIndex + tutorialOffset == 6)
                btnRunInBackgroundOk.setVisibility(View.VISIBLE);
            try {
                // getIdentifier returns 0 when no resource has that name, and the getDrawable and
                // getString calls below then throw the caught exception. A missing drawable also
                // skips setting the text.
                int drawableId = getResources().getIdentifier(drawableName, "drawable", requireContext().getPackageName());
                int textId = getResources().getIdentifier(textName, "string", requireContext().getPackageName());
                img.setBackground(ResourcesCompat.getDrawable(requireContext().getResources(), drawableId, null));
                txtBackgroundTutorial.setText(v.getResources().getString(textId));
            } catch (Resources.NotFoundException e) {
                // Missing resources leave the page as inflated
            }
        }
        return v;
    }
}
