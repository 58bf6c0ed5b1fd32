/*
 * Small date helpers for the login code. They shift a Date by a number of seconds, print one as
 * date and time, and read text in one of two fixed forms.
 */
package kd.bos.login.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private static final String DATE = "yyyy-MM-dd";

    public static Date plusSecondsWithDate(Date date, int seconds) {
        // The multiplication is done in long, so large second counts don't overflow int, and a
        // negative count moves the date back.
        return new Date(date.getTime() + seconds * 1000L);
    }

    public static String formatDateTime(Date date) {
        return new SimpleDateFormat(DATE_TIME).format(date);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; null when the text is neither.
     */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        // The date-time form is tried first because parsing may stop after a matching prefix, so
        // the date-only form would accept a date-time text and drop its time.
        for (String pattern : new String[]{DATE_TIME, DATE}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                // rolling them into the next year.
                format.setLenient(false);
                return format.parse(text.trim());
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
