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
        // Calendar fields: 1 year, 2 month (0-based), 5 day of month, 11 hour of day, 12 minute,
        // 13 second.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        c.setTime(date);
        year = c.get(1);
        month = c.get(2);
        day = c.get(5);
        c.get(7);
        hour = c.get(11);
        minute = c.get(12);
        second = c.get(13);
    }

    /**
     * The month is shifted to 1-based, so month 2 prints as 3. No field is zero-padded.
     */
    public final String toString() {
        return new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(year).append("-").toString()).append(month + 1).toString()).append("-").toString()).append(day).append(" ").append(new StringBuffer().append(new StringBuffer().append(hour).append(":").toString()).append(minute).toString()).append(":").append(second).toString();
    }
}
