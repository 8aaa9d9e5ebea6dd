/*
 * Shows a full-screen, edge-to-edge swipeable tutorial whose pages depend on the phone it runs on.
 * onCreate sets up the window, pads the root view for the system bars, and configures the
 * ViewPager. It then asks DeviceName for the device's details in the background. The callback
 * picks a variant key and a page count and passes both to RunInBackgroundPagerAdapter. Until that
 * callback runs, the pager has no adapter, so it shows no pages.
 */
package eu.soltavia.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

import com.jaredrummler.android.device.DeviceName;
import eu.soltavia.R;
import eu.soltavia.utils.BackgroundParallaxPageTransformer;
import eu.soltavia.utils.RunInBackgroundPagerAdapter;

import java.util.Locale;

public class RunAppInBackground extends AppCompatActivity {
    /**
     * Shared between onCreate and the DeviceName callback; the callback sets its adapter later,
     * once device details arrive.
     */
    ViewPager pager;
    /**
     * Key of the chosen tutorial variant, written only in the callback together with the page
     * count given to the adapter.
     */
    String pageVariant;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the window is laid out behind the system bars from the
        // start; the insets listener below adds padding to make up for this.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call and the fullscreen
        // flags come first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_run_app_in_background);

        // Pads only the top and bottom of the root view, leaving left and right at zero, so
        // content avoids the status bar and navigation bar while drawing edge to edge.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.parent), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                // Holds the system-bar insets; only their bottom value is used, for the navigation
                // bar area.
                Insets imeInset = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Top padding comes from the status-bar insets alone, while bottom padding comes
                // from all system bars.
                v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, imeInset.bottom);
                // Returns the insets without consuming them, so child views still receive them.
                return insets;
            }
        });

        pager = findViewById(R.id.runInBackgroundPager);
        // Passing false keeps the pages in their normal drawing order while the transformer
        // animates them during swipes.
        pager.setPageTransformer(false, new BackgroundParallaxPageTransformer());
        // Keeps two pages on each side of the current one alive, so nearby steps are not rebuilt
        // while swiping.
        pager.setOffscreenPageLimit(2);

        // Picks the tutorial variant and its step count from the device's manufacturer and model
        DeviceName.with(this).request(new DeviceName.Callback() {
            @Override
            public void onFinished(DeviceName.DeviceInfo device_info, Exception error) {
                // Matching on manufacturer covers every Xiaomi model; both language variants have
                // 6 pages.
                if (device_info.manufacturer.equalsIgnoreCase("xiaomi")) {
                    // Compares only the language code, so any Polish locale such as pl-PL selects
                    // the Polish variant.
                    if ("pl".equals(Locale.getDefault().getLanguage())) {
                        pageVariant = "mipl";
                        pager.setAdapter(new RunInBackgroundPagerAdapter(getSupportFragmentManager(),pageVariant,6));
                    } else {
                        pageVariant = "mieng";
                        pager.setAdapter(new RunInBackgroundPagerAdapter(getSupportFragmentManager(), pageVariant,6));
                    }
                } else if (device_info.marketName.equalsIgnoreCase("HUAWEI P30") ||
                        device_info.marketName.equalsIgnoreCase("HUAWEI P20") ||
                        device_info.marketName.equalsIgnoreCase("HUAWEI P20 Lite") ||
                        device_info.marketName.equalsIgnoreCase("HUAWEI P30 Lite") ||
                        device_info.marketName.equalsIgnoreCase("P30 lite") ||
                        device_info.marketName.equalsIgnoreCase("P30 Pro") ||
                        device_info.marketName.equalsIgnoreCase("HUAWEI Mate 10") ||
                        device_info.marketName.equalsIgnoreCase("HUAWEI Mate 10 Pro") ||
                        device_info.marketName.equalsIgnoreCase("HUAWEI Mate 10 lite") ||
                        device_info.marketName.equalsIgnoreCase("HUAWEI Mate 20") ||
                        device_info.marketName.equalsIgnoreCase("HUAWEI Mate 20 lite") ||
                        device_info.marketName.equalsIgnoreCase("HUAWEI Mate 20 Pro") ||
                        device_info.marketName.equalsIgnoreCase("HUAWEI Mate 20 X (5G)") ||
                        device_info.marketName.equalsIgnoreCase("HUAWEI Mate 20 X") ||
                        device_info.marketName.equalsIgnoreCase("Mate 10") ||
                        device_info.marketName.equalsIgnoreCase("Mate 10 Pro") ||
                        device_info.marketName.equalsIgnoreCase("Mate 10 lite") ||
                        device_info.marketName.equalsIgnoreCase("Mate 20") ||
                        device_info.marketName.equalsIgnoreCase("Mate 20 lite") ||
                        device_info.marketName.equalsIgnoreCase("Mate 20 Pro") ||
                        device_info.marketName.equalsIgnoreCase("Mate 20 X (5G)") ||
                        device_info.marketName.equalsIgnoreCase("Mate 20 X")) {
                    // Huawei models use 7 steps, one more than the Xiaomi variants.
                    if ("pl".equals(Locale.getDefault().getLanguage())) {
                        pageVariant = "p30pl";
                        pager.setAdapter(new RunInBackgroundPagerAdapter(getSupportFragmentManager(), pageVariant, 7));
                    } else {
                        pageVariant = "p30eng";
                        pager.setAdapter(new RunInBackgroundPagerAdapter(getSupportFragmentManager(),pageVariant,7));
                    }
                } else if(device_info.manufacturer.equalsIgnoreCase("Samsung")){
                    // Samsung devices on SDK 23 (Android 6.0) or older always get a3eng with 5
                    // steps, whatever the model, because this check comes before the model list.
                    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        // For example, a Galaxy S10 on SDK 23 lands here, not in s10eng.
                        pageVariant="a3eng";
                        pager.setAdapter(new RunInBackgroundPagerAdapter(getSupportFragmentManager(), pageVariant, 5));
                    } else if(device_info.marketName.equalsIgnoreCase("Galaxy S10")||
                            device_info.marketName.equalsIgnoreCase("Galaxy S10 5G")||
                            device_info.marketName.equalsIgnoreCase("Galaxy S10+")||
                            device_info.marketName.equalsIgnoreCase("Galaxy S10e")||
                            device_info.marketName.equalsIgnoreCase("Galaxy S10")||
                            device_info.marketName.equalsIgnoreCase("Galaxy S9")||
                            device_info.marketName.equalsIgnoreCase("Galaxy S9+")){
                        // The S9 and S10 families share one English variant with 6 pages, whatever
                        // the locale.
                        pageVariant = "s10eng";
                        pager.setAdapter(new RunInBackgroundPagerAdapter(getSupportFragmentManager(), pageVariant, 6));
                    } else if ("pl".equals(Locale.getDefault().getLanguage())) {
                        // Other Samsung models on SDK above 23 are split by locale only, both with
                        // 6 pages.
                        pageVariant = "sOthersPl";
                        pager.setAdapter(new RunInBackgroundPagerAdapter(getSupportFragmentManager(), pageVariant, 6));
                    } else {
                        pageVariant = "sOthersEng";
                        pager.setAdapter(new RunInBackgroundPagerAdapter(getSupportFragmentManager(), pageVariant,6));
                    }
                } else if (device_info.manufacturer.equalsIgnoreCase("OnePlus")){
                    // OnePlus, Meizu, Asus, Wiko and Sony each get a single English variant
                    // whatever the device locale, with their own step counts, e.g. 3 for Meizu and
                    // 5 for OnePlus.
                    pageVariant="onepluseng";
                    pager.setAdapter(new RunInBackgroundPagerAdapter(getSupportFragmentManager(), pageVariant, 5));
                }else if (device_info.manufacturer.equalsIgnoreCase("Meizu") ){
                    pageVariant="meizueng";
                    pager.setAdapter(new RunInBackgroundPagerAdapter(getSupportFragmentManager(), pageVariant,3));
                } else if(device_info.manufacturer.equalsIgnoreCase("Asus")) {
                    pageVariant="asuseng";
                    pager.setAdapter(new RunInBackgroundPagerAdapter(getSupportFragmentManager(), pageVariant, 5));
                } else if(device_info.manufacturer.equalsIgnoreCase("Wiko")) {
                    pageVariant="wikoeng";
                    pager.setAdapter(new RunInBackgroundPagerAdapter(getSupportFragmentManager(), pageVariant,6));
                } else if(device_info.manufacturer.equalsIgnoreCase("Sony")) {
                    pageVariant="sonyeng";
                    pager.setAdapter(new RunInBackgroundPagerAdapter(getSupportFragmentManager(), pageVariant,6));
                } else {
                    // The fallback always uses a3eng; only the page count changes, depending on
                    // the brand or manufacturer reported by Build.
                    pageVariant="a3eng";
                    // For example, a device whose Build.BRAND is Honor but which matched no
                    // earlier branch gets 6 pages, while any unlisted brand gets 5. The vivo test
                    // is a case-sensitive substring check, unlike the others, which compare whole
                    // values ignoring case.
                    if(Build.BRAND.equalsIgnoreCase("xiaomi") || Build.BRAND.equalsIgnoreCase("Letv") || Build.BRAND.equalsIgnoreCase("Honor") || Build.BRAND.equalsIgnoreCase("Huawei")
                            || Build.MANUFACTURER.equalsIgnoreCase("oppo") ||  Build.MANUFACTURER.contains("vivo")) {
                        pager.setAdapter(new RunInBackgroundPagerAdapter(getSupportFragmentManager(), pageVariant,6));
                    } else {
                    pager.setAdapter(new RunInBackgroundPagerAdapter(getSupportFragmentManager(), pageVariant, 5));
                    }
                }
            }
        });
    }
}
