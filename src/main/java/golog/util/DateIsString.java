package golog.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dates as texts.
 */
public class DateIsString {

    /**
     * The same day at 00:00:00.000.
     */
    public static Date clearTimePart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * "yyyy-MM-dd", with " HH:mm:ss" when the date has a time part.
     */
    public static String of(Date date) {
        String pattern = date.getTime() != clearTimePart(date).getTime() ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        return new SimpleDateFormat(pattern).format(date);
    }
}
