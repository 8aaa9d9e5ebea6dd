/*
 * Tests the screen for logging a past inhaler use, opened from Home's add_at_time_fab after a
 * medication is added. The first test checks the screen's defaults: the medication name, today's
 * date, and a date picker capped at the present. It then picks yesterday at 07:30, saves, and
 * checks that the single stored PuffsDO has that day and time and is marked as manually added. The
 * second test writes a paired red pMDI into the user's preferences and checks that the device icon
 * shows that variant's drawable while the medication icon shows a different one.
 */
package eu.soltavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.models.nosql.PuffsDO;

import eu.soltavia.TestUsers;
import eu.soltavia.R;
import eu.soltavia.utils.DateFormatProvider;
import eu.soltavia.utils.IntentFilters;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowTimePickerDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoricalUsageActivityTest {

    @Test
    public void pastUsageIsStoredAtTheChosenDateAndTimeAndFutureDaysCannotBeChosen() throws Exception {
        Home home = AtHome.home().get();
        AtHome.addMedication(home, true, "Sabumalin", null);
        home.findViewById(R.id.add_at_time_fab).performClick();
        HistoricalUsageActivity screen = AtHome.next(home, HistoricalUsageActivity.class);
        AtHome.settle();
        assertEquals("Sabumalin", screen.<TextView>findViewById(R.id.medication_name).getText().toString());
        TextView date = screen.findViewById(R.id.hitorical_usage_date_text);
        Calendar day = Calendar.getInstance();
        // The date text starts at today, formatted by DateFormatProvider for the default locale.
        assertEquals(DateFormatProvider.getDateFormat(Locale.getDefault()).format(day.getTime()), date.getText().toString());
        date.performClick();
        // The picker's max date must fall between the moment day was read and now. Future days are
        // then out of reach, though the cap need not be exactly either bound.
        long latest = ((DatePickerDialog) ShadowDatePickerDialog.getLatestDialog()).getDatePicker().getMaxDate();
        assertTrue(latest <= System.currentTimeMillis() && latest >= day.getTimeInMillis());

        // Yesterday at 07:30 is always in the past, whatever time the test runs.
        day.add(Calendar.DATE, -1);
        pickDate(date, day);
        screen.findViewById(R.id.historical_usage_time_text).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowTimePickerDialog.getLatestDialog();
        // updateTime sets the picker's time, and the positive button confirms it, as pickDate does
        // for the date.
        time.updateTime(7, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AtHome.settle();
        screen.findViewById(R.id.add_usage_button).performClick();
        // Saving finishes the screen. The test then polls again until the usage reaches the cloud
        // list.
        TestUsers.until(screen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        TestUsers.until(() -> AtHome.cloudPuffs().size() == 1);
        PuffsDO stored = AtHome.cloudPuffs().get(0);
        Calendar at = Calendar.getInstance();
        // getDate is rounded with Math.round before use. Only day of month, hour and minute are
        // compared, so month and year are not checked.
        at.setTimeInMillis(Math.round(stored.getDate()));
        assertEquals(day.get(Calendar.DATE), at.get(Calendar.DATE));
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertTrue(stored.getManualAdd());
    }

    /** With a red pMDI add-on paired to the rescue drug, the screen shows the drug's icon and the add-on's picture. */
    @Test
    public void pairedDeviceShowsItsOwnPicture() throws Exception {
        Home home = AtHome.home().get();
        AtHome.addMedication(home, true, "Sabumalin", null);
        String userId = home.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE).getString("userId", "");
        // The type and variant are stored as IntentFilters labels in the user's own preferences
        // file. commit writes them synchronously, before the screen is opened and reads them.
        home.getSharedPreferences(userId, Context.MODE_PRIVATE).edit()
                .putString("deviceAddressBlue", "C0:FF:EE:00:22:02")
                .putString("deviceTypePrimary", IntentFilters.InhalerType.PMDI.label)
                .putString("deviceVariantPrimary", IntentFilters.InhalerColor.RED.label)
                .commit();
        home.findViewById(R.id.add_at_time_fab).performClick();
        HistoricalUsageActivity screen = AtHome.next(home, HistoricalUsageActivity.class);
        AtHome.settle();
        ImageView device = screen.findViewById(R.id.device_icon);
        ImageView medication = screen.findViewById(R.id.medication_icon);
        // getCreatedFromResId tells which drawable resource each image came from. The medication
        // icon only has to differ from the device picture.
        assertEquals(R.drawable.device_variant_pmdi_red, shadowOf(device.getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(medication.getDrawable()).getCreatedFromResId() != R.drawable.device_variant_pmdi_red);
    }

    private static void pickDate(TextView dateText, Calendar day) {
        dateText.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDatePickerDialog.getLatestDialog();
        // Calendar months are zero-based, as DatePickerDialog.updateDate also expects, so MONTH is
        // passed unchanged.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AtHome.settle();
    }
}
