/*
 * Orders reminders by time of day only and ignores their dates. Each reminder's millisecond
 * timestamp is rounded to a long, and its hour, minute, second and millisecond are copied onto a
 * Calendar set to today. The two Calendars are then compared. A reminder at 08:00 three days ago
 * therefore sorts before one at 20:00 yesterday.
 */
package eu.soltavia.utils;

import com.amazonaws.models.nosql.ReminderDO;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

public class ReminderTimeComparator implements Comparator<ReminderDO> {
    @Override
    public int compare(ReminderDO a, ReminderDO b) {
        Calendar cal1 = Calendar.getInstance();
        Date dateA = new Date(Math.round(a.getDate()));
        cal1.setTime(dateA);
        Calendar calA= Calendar.getInstance();
        calA.set(Calendar.HOUR_OF_DAY, cal1.get(Calendar.HOUR_OF_DAY));
        calA.set(Calendar.MINUTE, cal1.get(Calendar.MINUTE));
        calA.set(Calendar.SECOND, cal1.get(Calendar.SECOND));
        calA.set(Calendar.MILLISECOND, cal1.get(Calendar.MILLISECOND));

        cal1.setTime(new Date(Math.round(b.getDate())));
        Calendar calB = Calendar.getInstance();
        calB.set(Calendar.HOUR_OF_DAY, cal1.get(Calendar.HOUR_OF_DAY));
        calB.set(Calendar.MINUTE, cal1.get(Calendar.MINUTE));
        calB.set(Calendar.SECOND, cal1.get(Calendar.SECOND));
        calB.set(Calendar.MILLISECOND, cal1.get(Calendar.MILLISECOND));

        return calA.compareTo(calB);
    }
}
