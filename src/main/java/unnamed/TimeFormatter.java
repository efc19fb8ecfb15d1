/*
 * Formats a millisecond time as a zero-padded 24-hour "HH:MM" in the default time zone, and tells
 * whether two times fall in one minute.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class TimeFormatter {
    public static String format(long time) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);
        return new StringBuffer().append(h < 10 ? "0" : "").append(h).append(m < 10 ? ":0" : ":").append(m).toString();
    }

    public static boolean sameMinute(long a, long b) {
        // Compares whole minutes since the epoch: 0 and 59999 both give 0, while 60000 gives 1.
        return a / 60000L == b / 60000L;
    }
}
