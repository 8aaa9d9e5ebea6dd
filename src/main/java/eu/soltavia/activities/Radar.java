/*
 * Shows how near the user's one or two paired devices are by sliding their images according to
 * signal-strength readings, and labels each image with its connection state. On creation it finds
 * the views, starts a rotating sweep animation and calls registerDeviceReceivers. That method
 * registers one receiver for six connection broadcasts, reads the saved device addresses, shows
 * the current states from the application's service, starts a connection where a device is
 * disconnected, and subscribes to RSSI updates. Each RSSI reading is moved to the UI thread,
 * turned into a distance and applied as an upward translation capped by an offset measured on
 * first use. onDestroy stops both RSSI streams and unregisters the receiver.
 */
package eu.soltavia.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.utils.Prefs;
import eu.soltavia.utils.IntentFilters;

import exceptions.BluetoothException;

public class Radar extends AppCompatActivity {
    /**
     * Largest upward shift allowed for the primary image; it is measured on the first update
     * because the view has a position and size only after layout, and 0 means not yet measured.
     */
    private float primaryBottleOffset;
    private ImageView primaryBottle;
    private TextView primaryStatus;
    private ImageView secondaryBottle;
    private TextView secondaryStatus;
    /**
     * Same role as primaryBottleOffset, for the secondary image.
     */
    private float secondaryBottleOffset;

    /**
     * Static accessors used by the anonymous receiver to reach the status labels.
     */
    static TextView getPrimaryStatus(Radar service) {
        return service.primaryStatus;
    }

    static TextView getSecondaryStatus(Radar service) {
        return service.secondaryStatus;
    }

    // Estimates the distance from the signal strength relative to the reference power
    protected static double rssiToDistance(int txPower, double rssi) {
        // A reading of 0 returns -1; in the update methods this gives a negative shift, so the
        // image moves below its laid-out position by dpi/2 pixels.
        if (rssi == 0) {
            return -1.0D;
        } else {
            // With txPower -70, a reading of -35 gives a ratio of 0.5 and a distance of about
            // 0.001, while -70 gives a ratio of 1.
            double ratio = rssi / (double)txPower;
            if (ratio < 1.0D) {
                return Math.pow(ratio, 10.0D);
            } else {
                // At ratio 1 this yields 0.89976 + 0.111, about 1.011; the curve grows steeply, so
                // a ratio of 2 gives about 188.
                double accuracy = 0.89976D * Math.pow(ratio, 7.7095D) + 0.111D;
                return accuracy;
            }
        }
    }

    private void onBackClicked(View v) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    private void updatePrimaryBottle(int rssi) {
        int dpi = getResources().getDisplayMetrics().densityDpi;
        // densityDpi / 2 is integer division, so at 420 dpi each distance unit becomes 210 px, and
        // a -70 reading gives about 212 px.
        float newY = (float)(Radar.rssiToDistance(-70, (double) rssi) * ((double)(dpi / 2)));

        // The offset is computed lazily while it is still 0, by which time the view has been laid
        // out.
        if (primaryBottleOffset == 0)
            primaryBottleOffset = primaryBottle.getY() - primaryBottle.getHeight();

        // Caps the shift so the image does not travel past the measured offset.
        if (primaryBottleOffset < newY)
            newY = primaryBottleOffset;

        // A negative translation moves the image up, so a weaker signal, meaning a larger
        // distance, lifts it higher.
        primaryBottle.animate().translationY(-newY).start();
    }

    private void onPrimaryLevelChanged(int rssi) {
        // View changes must happen on the UI thread, so each reading is posted there.
        runOnUiThread(() -> updatePrimaryBottle(rssi));
    }

    private void updateSecondaryBottle(int rssi) {
        int dpi = getResources().getDisplayMetrics().densityDpi;
        // Same mapping as updatePrimaryBottle, applied to the secondary image and its own offset.
        float newY = (float)(Radar.rssiToDistance(-70, (double) rssi) * ((double)(dpi / 2)));

        if (secondaryBottleOffset == 0)
            secondaryBottleOffset = secondaryBottle.getY() - secondaryBottle.getHeight();

        if (secondaryBottleOffset < newY)
            newY = secondaryBottleOffset;

        secondaryBottle.animate().translationY(-newY);
    }

    private void onSecondaryLevelChanged(int rssi) {
        runOnUiThread(() -> updateSecondaryBottle(rssi));
    }

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            // One receiver serves both devices: blue actions update the primary label and red
            // actions the secondary, each formatting the state word into an HTML string resource.
            if (data.getAction().equals("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTED_BLUE")){
                getPrimaryStatus(Radar.this).setText(Html.fromHtml(getResources().getString(R.string.fa_primary_status, getResources().getString(R.string.status_connected))));
            }
            else if (data.getAction().equals("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTING_BLUE")){
                getPrimaryStatus(Radar.this).setText(Html.fromHtml(getResources().getString(R.string.fa_primary_status, getResources().getString(R.string.status_connecting))));
            }
            if (data.getAction().equals("eu.soltavia.bluetooth.le.ACTION_GATT_DISCONNECTED_BLUE")){
                getPrimaryStatus(Radar.this).setText(Html.fromHtml(getResources().getString(R.string.fa_primary_status, getResources().getString(R.string.status_disconnected))));
            }

            if (data.getAction().equals("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTED_RED")){
                getSecondaryStatus(Radar.this).setText(Html.fromHtml(getResources().getString(R.string.fa_secondary_status, getResources().getString(R.string.status_connected))));
            }
            else if (data.getAction().equals("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTING_RED")){
                getSecondaryStatus(Radar.this).setText(Html.fromHtml(getResources().getString(R.string.fa_secondary_status, getResources().getString(R.string.status_connecting))));
                }
            if (data.getAction().equals("eu.soltavia.bluetooth.le.ACTION_GATT_DISCONNECTED_RED")){
                getSecondaryStatus(Radar.this).setText(Html.fromHtml(getResources().getString(R.string.fa_secondary_status, getResources().getString(R.string.status_disconnected))));
                }
        }
    };

    private void registerDeviceReceivers() {
        // Must run after the views are found, because it changes their text, visibility and
        // position.
        MainApplication app = (MainApplication) getApplication();

        SharedPreferences sp = app.getSharedPreferences("findairPrefs", MODE_PRIVATE);
        // Device addresses are looked up first in a preferences file named by the stored userId,
        // falling back to the common preferences file.
        SharedPreferences prefs = app.getSharedPreferences(sp.getString("userId", ""), MODE_PRIVATE);
        // The same receiver is registered six times, once per filter; it is not exported, so only
        // broadcasts from this app arrive.
        ContextCompat.registerReceiver(this, statusReceiver, IntentFilters.gattConnectedBlueFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, statusReceiver, IntentFilters.gattConnectingBlueFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, statusReceiver, IntentFilters.gattDisconnectedBlueFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, statusReceiver, IntentFilters.gattConnectedRedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, statusReceiver, IntentFilters.gattConnectingRedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, statusReceiver, IntentFilters.gattDisconnectedRedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        String blueAddress = prefs.getString("deviceAddressBlue", sp.getString("deviceAddressBlue", null));
        String redAddress = prefs.getString("deviceAddressRed", sp.getString("deviceAddressRed", null));

        // With both devices saved, the images are shifted 80 px left and right so they do not
        // overlap.
        if(redAddress != null && blueAddress != null){
            primaryBottle.setTranslationX(-80);
            secondaryBottle.setTranslationX(80);
        }
        // Connection states: 2 = connected, 1 = connecting, 0 = disconnected
        if(blueAddress != null) {
            if (app.getService().primaryState == 2) {
                primaryStatus.setText(Html.fromHtml(getResources().getString(R.string.fa_primary_status, getResources().getString(R.string.status_connected))));
            } else if (app.getService().primaryState == 1) {
                primaryStatus.setText(Html.fromHtml(getResources().getString(R.string.fa_primary_status, getResources().getString(R.string.status_connecting))));
            } else {
                primaryStatus.setText(Html.fromHtml(getResources().getString(R.string.fa_primary_status, getResources().getString(R.string.status_disconnected))));
            }

            // A disconnected device gets a connection attempt; a BluetoothException is only
            // printed, and the radar still subscribes to RSSI.
            if (app.getService().primaryState == 0) {
                try {
                    app.getService().connectRegular(blueAddress);
                } catch (BluetoothException e) {
                    e.printStackTrace();
                }
            }

            // Readings arrive through onPrimaryLevelChanged until stopPrimaryRssi is called in
            // unregisterDevices.
            app.getService().startPrimaryRssi(this::onPrimaryLevelChanged);
        } else {
            // Without a saved address, the label and image for that device are hidden.
            primaryStatus.setVisibility(View.GONE);
            primaryBottle.setVisibility(View.GONE);
        }

        if(redAddress != null) {
            if (app.getService().redState == 2) {
                secondaryStatus.setText(Html.fromHtml(getResources().getString(R.string.fa_secondary_status, getResources().getString(R.string.status_connected))));
            } else if (app.getService().redState == 1) {
                secondaryStatus.setText(Html.fromHtml(getResources().getString(R.string.fa_secondary_status, getResources().getString(R.string.status_connecting))));
            } else {
                secondaryStatus.setText(Html.fromHtml(getResources().getString(R.string.fa_secondary_status, getResources().getString(R.string.status_disconnected))));
            }
            if (app.getService().redState == 0) {
                try {
                    app.getService().connectRegular(redAddress);
                } catch (BluetoothException e) {
                    e.printStackTrace();
                }
            }

            app.getService().startRedRssi(this::onSecondaryLevelChanged);
        } else {
            secondaryStatus.setVisibility(View.GONE);
            secondaryBottle.setVisibility(View.GONE);
        }
    }

    private void unregisterDevices() {
        MainApplication app = (MainApplication) getApplication();
        // Stops both RSSI streams even when a device had no address, and one unregisterReceiver
        // call removes all six registrations.
        app.getService().stopPrimaryRssi();
        app.getService().stopRedRssi();
        unregisterReceiver(statusReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        // The title feature and full-screen flags are set before setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_radar);

        FindAirNavigationBar bar = findViewById(R.id.navigation_bar);
        bar.setLeftButtonClickListener(this::onBackClicked);

        // Keep the navigation bar and the layout clear of the system insets
        ViewCompat.setOnApplyWindowInsetsListener(bar, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets topInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

                // The bar is moved down by a top margin equal to the status bar height, while the
                // main layout below gets bottom padding from the system bars.
                mlp.topMargin = topInsets.top;
                v.setLayoutParams(mlp);
                return insets;
            }
        });

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main_layout), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets bottomInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                v.setPadding(0,0,0, bottomInsets.bottom);
                return insets;
            }
        });

        primaryBottle = findViewById(R.id.bottlePrimary);
        secondaryBottle = findViewById(R.id.bottleSecondary);

        primaryBottle.setImageResource(Prefs.getDeviceDrawable(Prefs.getPrimaryDeviceType(this), Prefs.getPrimaryDeviceVariant(this)));
        secondaryBottle.setImageResource(Prefs.getDeviceDrawable(Prefs.getSecondaryDeviceType(this), Prefs.getSecondaryDeviceVariant(this)));

        primaryStatus = findViewById(R.id.status_primary);
        secondaryStatus = findViewById(R.id.status_secondary);

        View view = findViewById(R.id.shadow);

        // Rotates the shadow view a full turn around its centre every 2000 ms, at constant speed
        // and without end.
        Animation animation = new RotateAnimation(0.0f, 360.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(2000);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);

        view.startAnimation(animation);

        // Called last, after every view it uses has been assigned.
        registerDeviceReceivers();

    }

    @Override
    protected void onDestroy() {
        // Stops the RSSI callbacks and the receiver before teardown, so no further readings or
        // broadcasts reach this activity's views.
        unregisterDevices();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
