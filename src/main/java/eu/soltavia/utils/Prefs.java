/*
 * Static readers over SharedPreferences for the signed-in user's inhaler devices, plus mappings
 * from device type and variant to drawable resources. Each reader first takes the userId string
 * from the findairPrefs file, then opens a second preferences file named by that id, so every
 * value is stored per user. A null context makes each reader return its fallback at once: an empty
 * string, null or -1. The two drawable methods read no preferences and depend only on their
 * arguments.
 */
package eu.soltavia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import eu.soltavia.R;
import eu.soltavia.utils.IntentFilters.InhalerColor;
import eu.soltavia.utils.IntentFilters.InhalerType;

public class Prefs {

    public static String getBlueDeviceAddress(Context context) {
        if (context == null) {
            return "";
        }
        // The inner call reads the stored userId, and that value names the outer file that holds
        // the device keys.
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(
                        context.getSharedPreferences(
                                "findairPrefs",
                                Context.MODE_PRIVATE)
                                .getString("userId", ""),
                        Context.MODE_PRIVATE);

        // Returns an empty string when no blue address is stored, and AsthmaAiViewModel checks
        // isEmpty to choose between the blue and red addresses.
        return sharedPreferences.getString("deviceAddressBlue", "");
    }

    public static String getRedDeviceAddress(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(
                                context.getSharedPreferences(
                                        "findairPrefs",
                                        Context.MODE_PRIVATE)
                                        .getString("userId", ""),
                                Context.MODE_PRIVATE);

        // Same two-step lookup as the blue address, but under deviceAddressRed.
        return sharedPreferences.getString("deviceAddressRed", "");
    }

    public static InhalerType getPrimaryDeviceType(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences prefs =
                context.getSharedPreferences(
                        context.getSharedPreferences(
                                "findairPrefs",
                                Context.MODE_PRIVATE)
                                .getString("userId", ""),
                        Context.MODE_PRIVATE);
        // When deviceTypePrimary is absent, the null default is passed on to
        // InhalerType.fromLabel.
        return InhalerType.fromLabel(prefs.getString("deviceTypePrimary", null));
    }

    /**
     * Same lookup as the primary type, but resolved through InhalerColor under
     * "deviceVariantPrimary".
     */
    public static InhalerColor getPrimaryDeviceVariant(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences prefs =
                context.getSharedPreferences(
                        context.getSharedPreferences(
                                "findairPrefs",
                                Context.MODE_PRIVATE)
                                .getString("userId", ""),
                        Context.MODE_PRIVATE);
        return InhalerColor.fromLabel(prefs.getString("deviceVariantPrimary", null));
    }

    public static Long getPrimaryLastSync(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences prefs =
                context.getSharedPreferences(
                        context.getSharedPreferences(
                                "findairPrefs",
                                Context.MODE_PRIVATE)
                                .getString("userId", ""),
                        Context.MODE_PRIVATE);
        // A stored -1, or an absent key, is mapped to null, so callers get either a real stored
        // time or null.
        long time = prefs.getLong("lastDeviceSyncPrimary", -1);
        return time == -1 ? null : Long.valueOf(time);
    }

    public static int getPrimaryDrug(Context context) {
        if (context == null) {
            return -1;
        }
        SharedPreferences prefs =
                context.getSharedPreferences(
                        context.getSharedPreferences(
                                "findairPrefs",
                                Context.MODE_PRIVATE)
                                .getString("userId", ""),
                        Context.MODE_PRIVATE);
        // Returns -1 both for a null context and for an absent drug key.
        return prefs.getInt("drug", -1);
    }

    /**
     * A missing type or variant falls back to the blue pMDI drawable. Only PMDI looks at the
     * variant: RED picks the red drawable, and any other variant, GREY included, picks the blue
     * one. The other four types ignore the variant, and a type matching no case returns null.
     */
    public static Integer getDeviceDrawable(InhalerType type, InhalerColor variant) {
        if (type == null || variant == null) {
            return R.drawable.device_variant_pmdi_blue;
        }
        Integer drawableId = null;
        switch (type) {
            case PMDI:
                drawableId = variant == InhalerColor.RED ?
                        R.drawable.device_variant_pmdi_red :
                        R.drawable.device_variant_pmdi_blue;
                break;
            case EASYHALER:
                drawableId = R.drawable.device_variant_easyhaler_blue;
                break;
            case TURBUHALER:
                drawableId = R.drawable.device_variant_turbuhaler_grey;
                break;
            case ELLIPTA:
                drawableId = R.drawable.device_variant_ellipta_grey;
                break;
            case DISKUS:
                drawableId = R.drawable.device_variant_diskus_grey;
                break;
        }
        return drawableId;
    }


    /**
     * Picks icons instead of full drawables and falls back to the grey pMDI icon. PMDI maps BLUE,
     * RED and GREY, while EASYHALER maps only BLUE and GREY. So EASYHALER with RED, or any
     * unmatched type or variant, returns null.
     */
    public static Integer getDeviceIcon(InhalerType type, InhalerColor variant) {
        if (type == null || variant == null) {
            return R.drawable.device_variant_pmdi_grey_icon;
        }
        Integer drawableId = null;
        switch (type) {
            case PMDI:
                switch (variant) {
                    case BLUE:
                        drawableId = R.drawable.device_variant_pmdi_blue_icon;
                        break;
                    case RED:
                        drawableId = R.drawable.device_variant_pmdi_red_icon;
                        break;
                    case GREY:
                        drawableId = R.drawable.device_variant_pmdi_grey_icon;
                }
                break;
            case EASYHALER:
                switch (variant) {
                    case BLUE:
                        drawableId = R.drawable.device_variant_easyhaler_blue_icon;
                        break;
                    case GREY:
                        drawableId = R.drawable.device_variant_easyhaler_grey_icon;
                }
                break;
            case TURBUHALER:
                drawableId = R.drawable.device_variant_turbuhaler_grey_icon;
                break;
            case ELLIPTA:
                drawableId = R.drawable.device_variant_ellipta_grey_icon;
                break;
            case DISKUS:
                drawableId = R.drawable.device_variant_diskus_grey_icon;
                break;
        }
        return drawableId;
    }

    public static InhalerType getSecondaryDeviceType(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences prefs =
                context.getSharedPreferences(
                        context.getSharedPreferences(
                                "findairPrefs",
                                Context.MODE_PRIVATE)
                                .getString("userId", ""),
                        Context.MODE_PRIVATE);
        // The secondary readers mirror the primary ones under keys ending in Secondary.
        return InhalerType.fromLabel(prefs.getString("deviceTypeSecondary", null));
    }

    public static InhalerColor getSecondaryDeviceVariant(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences prefs =
                context.getSharedPreferences(
                        context.getSharedPreferences(
                                "findairPrefs",
                                Context.MODE_PRIVATE)
                                .getString("userId", ""),
                        Context.MODE_PRIVATE);
        return InhalerColor.fromLabel(prefs.getString("deviceVariantSecondary", null));
    }

    public static Long getSecondaryLastSync(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences prefs =
                context.getSharedPreferences(
                        context.getSharedPreferences(
                                "findairPrefs",
                                Context.MODE_PRIVATE)
                                .getString("userId", ""),
                        Context.MODE_PRIVATE);
        long time = prefs.getLong("lastDeviceSyncSecondary", -1);
        // Same -1 to null mapping as getPrimaryLastSync.
        return time == -1 ? null : Long.valueOf(time);
    }
    
    public static int getRedDrug(Context context) {
        if (context == null) {
            return -1;
        }
        SharedPreferences prefs =
                context.getSharedPreferences(
                        context.getSharedPreferences(
                                "findairPrefs",
                                Context.MODE_PRIVATE)
                                .getString("userId", ""),
                        Context.MODE_PRIVATE);
        // Reads drugRed rather than drug, with -1 as the fallback.
        return prefs.getInt("drugRed", -1);
    }
}
