package kd.fi.fa.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date comparisons used by the bill checks.
 */
public class DateUtil {

    /** Compares the two dates by day, ignoring the time; no date counts as earlier than any date. */
    public static int compareShortDate(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return date1 == date2 ? 0 : date1 == null ? -1 : 1;
        }
        return Fa.getDF().format(date1).compareTo(Fa.getDF().format(date2));
    }

    /** A format of dates by day, such as 2026-12-25. */
    public static SimpleDateFormat getShortDate() {
        return Fa.getDF();
    }

    /** The start of the date's day; null for no date. */
    public static Date getCurrentDayStart(Date date) {
        if (date == null) {
            return null;
        }
        try {
            return Fa.getDF().parse(Fa.getDF().format(date));
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
