package mr.battery.dr.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Day labels and times of the charge history and the main screen.
 */
public class DateUtils {

    private static final String DAY = "dd MMM yyyy";

    /** The current time of day in hours, e.g. 13.5 at half past one in the afternoon. */
    public static float getCurrentHour() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60f;
    }

    /** The day of a time, as today() gives it, or "No record" for a time before the epoch. */
    public static String formatDay(Date date) {
        if (date.getTime() < 0) {
            return "No record";
        }
        return new SimpleDateFormat(DAY, Locale.getDefault()).format(date);
    }

    public static String today() {
        return daysAgo(0);
    }

    public static String yesterday() {
        return daysAgo(1);
    }

    public static String dayBeforeYesterday() {
        return daysAgo(2);
    }

    /** A time on another day than today: its day and time. */
    public static String formatOtherDay(Date date) {
        return new SimpleDateFormat("dd MMM, HH:mm", Locale.getDefault()).format(date);
    }

    /** A time today: the time of day alone. */
    public static String formatToday(Date date) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
    }

    private static String daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -days);
        return formatDay(day.getTime());
    }
}
