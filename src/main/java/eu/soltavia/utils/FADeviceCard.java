/*
 * Compound card that shows a device's connection and sync status in either a mini or a full
 * layout, with both layouts inflated from one resource. The constructor reads mini and layoutType
 * from XML, binds the fields to the chosen variant's ids, optionally applies the red styling, then
 * shows one container and hides the other. setConnectionState sets the radar status icon and
 * drives setSyncState, which updates the shared status text, ok icon and loading indicator and
 * records the state for the next call.
 */
package eu.soltavia.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.wang.avi.AVLoadingIndicatorView;

import eu.soltavia.R;

public class FADeviceCard extends LinearLayout {

    ImageView radarIcon;
    ImageView radarStatusIcon;
    ImageView blueIcon;
    TextView faText;
    AVLoadingIndicatorView loadingIndicator;
    LinearLayout fullLayout;
    ConstraintLayout miniLayout;
    TextView syncedContentText;
    ImageView okIcon;
    Context context;
    int layoutType;
    /**
     * -1 until a state is set; a connected report that arrives while the state is -1 is treated as
     * already synced.
     */
    int syncState = -1;
    boolean mini;
    TextView drugNameText;

    public FADeviceCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The inflated layout holds both the mini and the full containers, so ids from either set
        // resolve.
        inflate(context, R.layout.fa_device_card, this);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FADeviceCard, 0,0);
        // Attribute indices follow the FADeviceCard styleable order; without attributes the card
        // is full-sized, with layoutType 0.
        mini = a.getBoolean(1, false);
        layoutType = a.getInt(3, 0);
        a.recycle();

        // Needs mini already read, since it chooses which ids fill the fields that showRedState
        // and setMini then use.
        bindViews();

        if(layoutType == 1) { //set to red state if layoutType is set to 1
            showRedState();
        }

        setMini(mini);
    }

    public void showRedState() { //set to red state
        blueIcon.setImageResource(R.drawable.fa_red_half);
        radarIcon.setImageResource(R.drawable.radar_red_256);
        faText.setTextColor(getResources().getColor(R.color.fa_red));
    }

    /**
     * Both variants share the ok icon, loading indicator, status text and the two containers; only
     * the radar, status, logo, label and drug-name views come from variant ids.
     */
    public void bindViews() {
        if(mini) {
            bindMiniViews();
        } else {
            bindFullViews();
        }
    }

    private void bindMiniViews() {
        radarStatusIcon = findViewById(R.id.radarStatusIV);
        blueIcon = findViewById(R.id.faBlueIV);
        faText = findViewById(R.id.faTV);
        okIcon = findViewById(R.id.okIV);
        syncedContentText = findViewById(R.id.syncedContentTV);
        radarIcon = findViewById(R.id.radarIV);
        loadingIndicator = findViewById(R.id.loadingAVL);
        miniLayout = findViewById(R.id.mainMiniCL);
        fullLayout = findViewById(R.id.mainFullLL);
        drugNameText = findViewById(R.id.drugTV);
    }

    private void bindFullViews() {
        radarStatusIcon = findViewById(R.id.radarStatusIVBig);
        blueIcon = findViewById(R.id.faBlueIVBig);
        faText = findViewById(R.id.faTVBig);
        radarIcon = findViewById(R.id.radarIVBig);
        miniLayout = findViewById(R.id.mainMiniCL);
        okIcon = findViewById(R.id.okIV);
        loadingIndicator = findViewById(R.id.loadingAVL);
        fullLayout = findViewById(R.id.mainFullLL);
        syncedContentText = findViewById(R.id.syncedContentTV);
        drugNameText = findViewById(R.id.drugTVBig);
    }

    public void setConnectionState(int state) {
        //1 - connecting (yellow icon), 2 - connected (green icon), anything else - disconnected (red icon)
        if(state == 1) {
            this.setSyncState(1);
            radarStatusIcon.setImageResource(R.drawable.rounded_yellow_bg_max);
        } else if(state == 2) {
            // From -1, a connected report sets 3 without calling setSyncState, so the status views
            // keep their earlier look. After connecting (1), it shows syncing (2). Once the state
            // is 3, it stays 3.
            if(syncState == -1) {
                syncState = 3;
            }
            if(syncState != 3) {
                this.setSyncState(2);
            }
            radarStatusIcon.setImageResource(R.drawable.rounded_green_bg);
        }
        else {
            this.setSyncState(0);
            radarStatusIcon.setImageResource(R.drawable.rounded_red_bg_max);
        }
    }

    public void setDrugName(String drugName) {
        drugNameText.setText(drugName);
    }

    /**
     * Only swaps which container is visible; the bound fields stay the ones chosen in the
     * constructor.
     */
    public void setMini(boolean mini) {
        this.mini = mini;
        if(mini) {
            miniLayout.setVisibility(VISIBLE);
            fullLayout.setVisibility(GONE);
            // setClipToOutline exists from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                blueIcon.setClipToOutline(false);
        } else {
            miniLayout.setVisibility(GONE);
            fullLayout.setVisibility(VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                blueIcon.setClipToOutline(true);
        }
    }

    /**
     * 0 disconnected, 1 connecting, 2 syncing, 3 synced; any other value changes no view but is
     * still stored.
     */
    public void setSyncState(int state) {
        if(state == 0) {
            syncedContentText.setText(getResources().getString(R.string.disconnected));
            syncedContentText.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            okIcon.setVisibility(VISIBLE);
            okIcon.setImageResource(R.drawable.not_taken);
            loadingIndicator.setVisibility(GONE);
            loadingIndicator.hide();
            okIcon.setBackgroundResource(R.drawable.rounded_red_bg_max);
        }
        if(state == 1) {
            syncedContentText.setText(getResources().getString(R.string.sync_connecting));
            syncedContentText.setTextColor(ContextCompat.getColor(getContext(), R.color.findair_gray));
            okIcon.setVisibility(GONE);
            loadingIndicator.setVisibility(VISIBLE);
            loadingIndicator.show();
            // Clears the red or green background left by state 0 or 3.
            okIcon.setBackground(null);
        }
        if(state == 2) {
            syncedContentText.setText(getResources().getString(R.string.syncing));
            syncedContentText.setTextColor(ContextCompat.getColor(getContext(), R.color.findair_gray));
            okIcon.setVisibility(GONE);
            loadingIndicator.setVisibility(VISIBLE);
            loadingIndicator.show();
            okIcon.setBackground(null);
        }
        if(state == 3) {
            syncedContentText.setText(getResources().getString(R.string.data_synced));
            syncedContentText.setTextColor(ContextCompat.getColor(getContext(), R.color.status_green));
            okIcon.setImageResource(R.drawable.taken);
            okIcon.setVisibility(VISIBLE);
            loadingIndicator.setVisibility(GONE);
            loadingIndicator.hide();
            okIcon.setBackgroundResource(R.drawable.circle_green_pef);
        }
        // Kept for setConnectionState, which checks it on the next connected report.
        syncState = state;
    }

}
