package sme3;

import com.norlanix.base.AppSettings;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Whole-day date arithmetic in the application's time zone.
 */
public class DateUtil {
    public static Date addDays(Date date, int days) {
        return new DateTime(date, AppSettings.TIME_ZONE).plusDays(days).toDate();
    }

    public static Date advance(Date date, int days) {
        return addDays(date, days);
    }

    /**
     * The start of today less the given number of days.
     */
    public static Date fromToday(int days) {
        return LocalDate.now(AppSettings.TIME_ZONE).minusDays(days).toDateTimeAtStartOfDay(AppSettings.TIME_ZONE)
            .toDate();
    }
}
