/*
 * Card view for one inhaler device: its type name and pictures, connection status, time since the
 * last sync, MAC address and, in expanded mode, a working period. The constructor inflates the
 * layout and reads the expanded flag once. That flag decides which child views are shown and which
 * TextView fields get assigned, and the setters then write straight into those cached views.
 * Callers fill the card through the setters after construction, in any order. SyncTime carries the
 * unit and count that setLastSyncTime turns into localized text.
 */
package eu.soltavia.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;

import eu.soltavia.R;

import styles.FindAirStyleables;

import java.text.Format;
import java.util.Locale;

public class FindAirOneDeviceCard extends LinearLayout {

    /**
     * Set once at construction from the first styled attribute; later setters rely on it to know
     * which views were assigned.
     */
    private boolean expanded;

    private ImageView deviceIcon;
    private ImageView deviceImage;
    private ImageView connectionStateDot;
    private ImageView connectionStateIcon;
    private TextView deviceTypeName;
    private TextView macAddressText;
    private TextView connectionStateText;
    private TextView workingFrom;
    private TextView workingTo;
    private TextView lastSyncTimeText;
    private LinearLayout connectionStateBackground;

    public FindAirOneDeviceCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    /**
     * Inflation must come before the findViewById calls, because the children belong to the layout
     * attached to this card.
     */
    private void initViews(AttributeSet attrs) {
        inflate(getContext(), R.layout.findair_one_device_card, this);
        final TypedArray a = getContext().obtainStyledAttributes(attrs, FindAirStyleables.FindAirOneDeviceCard);
        // Index 0 of the styleable array is read as the expanded flag, defaulting to false.
        // Recycling in finally returns the TypedArray even if the read fails.
        try {
            expanded = a.getBoolean(
                    0,
                    false);
        } finally {
            a.recycle();
        }
        deviceIcon = findViewById(R.id.device_icon);
        deviceImage = findViewById(R.id.device_image);
        connectionStateDot = findViewById(R.id.connection_state_dot);
        connectionStateIcon = findViewById(R.id.connection_state_icon);
        deviceTypeName = findViewById(R.id.device_type_name);
        connectionStateText = findViewById(R.id.connection_state_text);
        connectionStateBackground = findViewById(R.id.connection_state_background);
        lastSyncTimeText = findViewById(R.id.device_last_sync_time_text);

        // Expanded mode shows the extra fields and hides the compact MAC row, and the MAC field
        // points at whichever TextView is visible. workingFrom and workingTo are assigned only
        // here, so they stay null in compact mode.
        if (expanded) {
            findViewById(R.id.expanded_fields).setVisibility(VISIBLE);
            findViewById(R.id.mac_address_field_not_expanded).setVisibility(GONE);
            macAddressText = findViewById(R.id.mac_address_expanded);
            workingFrom = findViewById(R.id.working_from);
            workingTo = findViewById(R.id.working_to);
        } else {
            findViewById(R.id.mac_address_field_not_expanded).setVisibility(VISIBLE);
            findViewById(R.id.expanded_fields).setVisibility(GONE);
            macAddressText = findViewById(R.id.mac_address_not_expanded);
        }
    }

    /**
     * Does nothing in compact mode, which keeps it away from the unassigned working fields. Both
     * values are truncated to long and formatted with the default locale's date format. The
     * arguments are dereferenced only in expanded mode.
     */
    public void setWorkingPeriod(Double start, Double end) {
        if (expanded) {
            Format dateFormat = DateFormatProvider.getDateFormat(Locale.getDefault());

            workingFrom.setText(dateFormat.format(start.longValue()));
            workingTo.setText(dateFormat.format(end.longValue()));
        }
    }

    /**
     * Sets the name, small icon and large image for the type. Only PMDI and EASYHALER look at the
     * colour. A colour without a case there, such as RED for EASYHALER, sets the name but leaves
     * the icon and image as they were. The large picture is loaded through Glide, so it arrives
     * asynchronously in deviceImage.
     */
    public void setDevice(IntentFilters.InhalerType deviceType, IntentFilters.InhalerColor color) {
        switch (deviceType) {
            case ELLIPTA:
                this.deviceTypeName.setText(R.string.ellipta);
                this.deviceIcon.setImageResource(R.drawable.device_variant_ellipta_grey_icon);
                Glide.with(getContext()).load(R.drawable.device_variant_ellipta_grey).into(deviceImage);
                break;
            case TURBUHALER:
                this.deviceTypeName.setText(R.string.turbuhaler);
                this.deviceIcon.setImageResource(R.drawable.device_variant_turbuhaler_grey_icon);
                Glide.with(getContext()).load(R.drawable.device_variant_turbuhaler_grey).into(deviceImage);
                break;
            case DISKUS:
                this.deviceTypeName.setText(R.string.diskus);
                this.deviceIcon.setImageResource(R.drawable.device_variant_diskus_grey_icon);
                Glide.with(getContext()).load(R.drawable.device_variant_diskus_grey).into(deviceImage);
                break;
            case PMDI: {
                this.deviceTypeName.setText(R.string.pmdi);
                switch (color) {
                    case RED:
                        this.deviceIcon.setImageResource(R.drawable.device_variant_pmdi_red_icon);
                        Glide.with(getContext()).load(R.drawable.device_variant_pmdi_red).into(deviceImage);
                        break;
                    case BLUE:
                        this.deviceIcon.setImageResource(R.drawable.device_variant_pmdi_blue_icon);
                        Glide.with(getContext()).load(R.drawable.device_variant_pmdi_blue).into(deviceImage);
                        break;
                    case GREY:
                        this.deviceIcon.setImageResource(R.drawable.device_variant_pmdi_grey_icon);
                        Glide.with(getContext()).load(R.drawable.device_variant_pmdi_blue).into(deviceImage);
                        break;
                }
                break;
            }
            case EASYHALER: {
                this.deviceTypeName.setText(R.string.easyhaler);
                switch (color) {
                    case BLUE:
                        this.deviceIcon.setImageResource(R.drawable.device_variant_easyhaler_blue_icon);
                        Glide.with(getContext()).load(R.drawable.device_variant_easyhaler_blue).into(deviceImage);
                        break;
                    case GREY:
                        this.deviceIcon.setImageResource(R.drawable.device_variant_easyhaler_grey_icon);
                        Glide.with(getContext()).load(R.drawable.device_variant_easyhaler_blue).into(deviceImage);
                        break;
                }
                break;
            }
        }
    }

    /**
     * Maps a numeric state to text, text colour, icon, dot and background. A value of 1 means
     * connecting in orange and 2 means connected in green. Every other value, including 0 or
     * negatives, falls to disconnected in red.
     */
    public void setConnectionState(int connectionState) {
        switch (connectionState) {
            case 1: {
                this.connectionStateText.setText(R.string.status_connecting);
                this.connectionStateText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.findair_orange, null));
                this.connectionStateIcon.setImageResource(R.drawable.ic_reload);
                this.connectionStateIcon.setBackgroundResource(R.drawable.oval_findair_orange);
                this.connectionStateDot.setImageResource(R.drawable.oval_findair_orange);
                this.connectionStateBackground.setBackgroundResource(R.drawable.rect_findair_orange_background_bottom_8dp);
                break;
            }
            case 2: {
                this.connectionStateText.setText(R.string.status_connected);
                this.connectionStateText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.findair_green, null));
                this.connectionStateIcon.setImageResource(R.drawable.ic_tick);
                this.connectionStateIcon.setBackgroundResource(R.drawable.oval_findair_green);
                this.connectionStateDot.setImageResource(R.drawable.oval_findair_green);
                this.connectionStateBackground.setBackgroundResource(R.drawable.rect_findair_green_background_bottom_8dp);
                break;
            }
            default: {
                this.connectionStateText.setText(R.string.status_disconnected);
                this.connectionStateText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.findair_red, null));
                this.connectionStateIcon.setImageResource(R.drawable.ic_cross);
                this.connectionStateIcon.setBackgroundResource(R.drawable.oval_findair_red);
                this.connectionStateDot.setImageResource(R.drawable.oval_findair_red);
                this.connectionStateBackground.setBackgroundResource(R.drawable.rect_findair_red_background_bottom_8dp);
                break;
            }
        }
    }

    /**
     * A null argument hides the sync line. Otherwise the text is built from the unit and the line
     * is made visible again, so one card can switch between the two states.
     */
    public void setLastSyncTime(SyncTime lastSyncTime) {
        if (lastSyncTime == null) {
            this.lastSyncTimeText.setVisibility(GONE);
        } else {
            Resources res = getContext().getResources();
            String timeText = null;
            Long value = SyncTime.getValue(lastSyncTime);
            switch (SyncTime.getUnit(lastSyncTime)) {
                // NOW ignores the stored count, so the count may be null for it.
                case NOW: {
                    timeText = res.getString(R.string.sync_just_now);
                    break;
                }
                case MINUTES: {
                    // The count is used both to pick the plural form and as the format argument:
                    // MINUTES with 5 selects the form for 5 and inserts 5. The Long is unboxed and
                    // narrowed with intValue, so it must not be null for the counted units.
                    timeText = res.getQuantityString(R.plurals.sync_minutes_ago, value.intValue(), value.intValue());
                    break;
                }
                case HOURS: {
                    timeText = res.getQuantityString(R.plurals.sync_hours_ago, value.intValue(), value.intValue());
                    break;
                }
                case DAYS: {
                    timeText = res.getQuantityString(R.plurals.sync_days_ago, value.intValue(), value.intValue());
                    break;
                }
            }
            this.lastSyncTimeText.setText(timeText);
            this.lastSyncTimeText.setVisibility(VISIBLE);
        }
    }

    /**
     * Writes into whichever MAC TextView initViews chose for the current mode.
     */
    public void setMacAddress(String macAddress) {
        this.macAddressText.setText(macAddress);
    }

    /**
     * Immutable pair of a unit and a count that describes how long ago a sync happened.
     */
    public static class SyncTime {
        private final SyncUnit unit;
        private final Long value;

        public SyncTime(SyncUnit syncUnit, Long value) {
            this.unit = syncUnit;
            this.value = value;
        }

        /**
         * Package-private static accessors that take the instance as a parameter and return its
         * stored fields.
         */
        static SyncUnit getUnit(SyncTime param) {
            return param.unit;
        }

        static Long getValue(SyncTime param) {
            return param.value;
        }

        enum SyncUnit {
            NOW, MINUTES, HOURS, DAYS
        }
    }
}
