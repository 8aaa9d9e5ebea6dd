/*
 * Builds locale-aware date, date-time and time formatters from Android's best-pattern lookup,
 * switching between month-first and day-first skeletons. The six static instances carry no state
 * and act only as markers: getLocaleFormatter picks one from the default locale's country, and the
 * date methods compare the result by identity. Each call returns a new SimpleDateFormat.
 */
package eu.soltavia.utils;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormatProvider {
    public static DateFormatProvider firstStyle = new DateFormatProvider();
    public static DateFormatProvider secondStyle = new DateFormatProvider();
    public static DateFormatProvider thirdStyle = new DateFormatProvider();
    public static DateFormatProvider fourthStyle = new DateFormatProvider();
    public static DateFormatProvider dayFirstStyle = new DateFormatProvider();
    public static DateFormatProvider monthFirstStyle = new DateFormatProvider();

    /**
     * Only the country code "US" yields month-first; every other country yields day-first.
     */
    public static DateFormatProvider getLocaleFormatter() {
        if ("US".equals(Locale.getDefault().getCountry()))
            return monthFirstStyle;
        else return dayFirstStyle;
    }

    public static DateFormat getDateFormat(Locale locale) {
        String pattern;
        // The order is decided by the default locale, not by the locale argument, which only
        // shapes the resulting pattern.
        if (getLocaleFormatter() == monthFirstStyle)
            pattern = android.text.format.DateFormat.getBestDateTimePattern(locale, "MM.dd.yy");
        else
            pattern = android.text.format.DateFormat.getBestDateTimePattern(locale, "dd.MM.yy");
        return new SimpleDateFormat(pattern, locale);
    }

    public static DateFormat getDateTimeFormat(Context context, Locale locale) {
        // The device's 24-hour setting picks the hour skeleton: "Hm" for 24-hour, "hm" for
        // 12-hour.
        boolean is24HourFormat = android.text.format.DateFormat.is24HourFormat(context);
        String pattern;
        if (getLocaleFormatter() == monthFirstStyle)
            pattern = android.text.format.DateFormat.getBestDateTimePattern(locale,
                    "MM.dd.yy " + (is24HourFormat ? "Hm" : "hm"));
        else
            pattern = android.text.format.DateFormat.getBestDateTimePattern(locale,
                    "dd.MM.yy" + (is24HourFormat ? "Hm" : "hm"));
        return new SimpleDateFormat(pattern, locale);
    }

    public static SimpleDateFormat getTimeFormat(Context context, Locale locale) {
        String pattern = android.text.format.DateFormat.getBestDateTimePattern(locale,
                android.text.format.DateFormat.is24HourFormat(context) ? "Hm" : "hm");
        return new SimpleDateFormat(pattern, locale);
    }
}
