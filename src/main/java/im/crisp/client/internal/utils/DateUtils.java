/*
 * Date helpers that format dates in the default locale and compare calendar days by clearing the
 * time-of-day fields of default-zone calendars. They also sort a millisecond span into localized
 * now, seconds, minutes, hours or days strings.
 */
package im.crisp.client.internal.utils;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import im.crisp.client.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtils {

    // Calendar utils //

    public static String formatDateFull(Date date) {
        return SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL).format(date);
    }

    private static String formatDateMedium(Date date) {
        return SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(date);
    }

    public static boolean isSameDay(@NonNull Date date1, @NonNull Date date2) {
        // Both sides are truncated to midnight in the default time zone before the Calendars are
        // compared.
        return truncateTime(toCalendar(date1)).equals(truncateTime(toCalendar(date2)));
    }

    public static boolean isToday(@NonNull Date date) {
        return truncateTime(toCalendar(date)).equals(truncateTime(Calendar.getInstance()));
    }

    private static Calendar toCalendar(Date date) {
        // A new Calendar on each call means truncateTime, which mutates its argument, touches no
        // shared state.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    private static Calendar truncateTime(Calendar calendar) {
        // Both hour fields and AM_PM are cleared, so none of them can carry the original hour into
        // the comparison.
        calendar.clear(Calendar.HOUR);
        calendar.clear(Calendar.HOUR_OF_DAY);
        calendar.clear(Calendar.AM_PM);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        return calendar;
    }

    @NonNull
    public static String formatDuration(@NonNull Context context, long timeMs) {
        Resources res = context.getResources();
        // 5400000 ms gives 5400 s, then 90 min, then 1 hour, so the hour plural is chosen with a
        // count of 1.
        int seconds = (int) Math.floor(timeMs / 1000);
        int minutes = (int) Math.floor(seconds / 60);
        int hours = (int) Math.floor(minutes / 60);
        // At 24 hours or more a fixed string is returned with no count.
        if (hours >= 24) {
            return res.getString(R.string.crisp_duration_days);
        }
        if (hours > 0) {
            return res.getQuantityString(R.plurals.crisp_duration_hour, hours, hours);
        }
        if (minutes > 0) {
            return res.getQuantityString(R.plurals.crisp_duration_minute, minutes, minutes);
        }
        // From 16 to 59 seconds the seconds string is returned; 0 to 15 seconds, or a negative
        // span, reads as now.
        if (seconds > 15) {
            return res.getString(R.string.crisp_duration_second);
        }
        return res.getString(R.string.crisp_duration_now);
    }

    @NonNull
    public static String formatRelativeTime(@NonNull Context context, Date date) {
        // Elapsed time since the date; a future date gives a negative span and ends at the now
        // string.
        long timestamp = new Date().getTime() - date.getTime();
        Resources res = context.getResources();
        int seconds = (int) Math.floor(timestamp / 1000);
        int minutes = (int) Math.floor(seconds / 60);
        int hours = (int) Math.floor(minutes / 60);
        // Anything a day old or more is shown as a medium-style date instead of a relative phrase.
        if (hours >= 24) {
            return formatDateMedium(date);
        }
        if (hours > 0) {
            return res.getQuantityString(R.plurals.crisp_date_hour, hours, hours);
        }
        if (minutes > 0) {
            return res.getQuantityString(R.plurals.crisp_date_minute, minutes, minutes);
        }
        if (seconds > 15) {
            return res.getString(R.string.crisp_date_second);
        }
        return res.getString(R.string.crisp_date_now);
    }
}
