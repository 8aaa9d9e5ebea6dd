/*
 * Groups static helpers that share no state: a GMT offset label for the default time zone, an
 * EventDO wrapping a ChangeDrug as JSON, hiding the soft keyboard, and a check for a running
 * foreground service.
 */
package eu.soltavia.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.amazonaws.models.nosql.EventDO;
import com.google.gson.Gson;

import eu.soltavia.entities.ChangeDrug;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AppUtils {
    public static String getTimeZoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        // The offset is in milliseconds and includes daylight saving for the current instant.
        int timeZoneOffset = tz.getOffset(
                Calendar.getInstance(tz).getTimeInMillis());

        // For +5:30 the offset is 19800000; 19800000/3600000 = 5 and (19800000/60000)%60 = 330%60
        // = 30, giving 05:30. For -3:30 both parts come out as -3 and -30, and Math.abs strips the
        // sign, which the next line adds back.
        String offset = String.format("%02d:%02d", Math.abs(timeZoneOffset / 3600000),
                Math.abs((timeZoneOffset / 60000) % 60));

        String timeZoneOffsetString = "GMT" + (timeZoneOffset >= 0 ? "+" : "-") + offset;

        return timeZoneOffsetString;
    }

    /**
     * The event is stamped with the current time as epoch milliseconds in a double, and the
     * ChangeDrug is serialised with Gson. Title "ChangeDrug" and type 2.0 are fixed, and no event
     * id is set here.
     */
    public static EventDO createChangeDrugEvent(String drugId, Double dosage, Double volume, int type, int dailyAlert, int usagesPerDay) {
        final ChangeDrug changeDrug = new ChangeDrug(drugId, dosage, volume, type, dailyAlert, usagesPerDay);
        final EventDO event = new EventDO();
        event.setDate((double) new Date().getTime());
        final String payload = new Gson().toJson(changeDrug);
        event.setTitle("ChangeDrug");
        event.setJson(payload);
        event.setType(2.0);
        return event;
    }

    public static void hideKeyboard(Activity context) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        View currentFocusedView = context.getCurrentFocus();
        // Without a focused view there is no window token to hide against, so nothing happens.
        if (currentFocusedView != null) {
            inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
        }
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only services running in the foreground count; a matching service that is not in the
        // foreground yields false.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }
}
