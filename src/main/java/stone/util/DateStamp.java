/*
 * Reads the calendar fields of a Date in a named time zone once, at construction, and formats them
 * as year-month-day hour:minute:second.
 */
package stone.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateStamp {
    private int year;
    public final int month;
    public final int day;
    public final int hour;
    public final int minute;
    private int second;

    public DateStamp(Date date, String timeZone) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        c.setTime(date);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        second = c.get(Calendar.SECOND);
    }

    public final String toString() {
        // Calendar months start at 0, hence the +1; no field is padded, so a minute of 4 prints as
        // 4.
        return year + "-" + (month + 1) + "-" + day + " " + hour + ":" + minute + ":" + second;
    }
}
