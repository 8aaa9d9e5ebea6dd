package eu.soltavia.utils;

import java.text.DateFormatSymbols;

public class DayNames {

    /**
     * Short weekday name in the default locale, for a Calendar.DAY_OF_WEEK value from 1 (Sunday)
     * to 7 (Saturday).
     */
    public static String getShortName(int dayOfWeek) {
        return DateFormatSymbols.getInstance().getShortWeekdays()[dayOfWeek];
    }
}
