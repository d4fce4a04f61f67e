/*
 * Formats epoch-millisecond timestamps for display relative to the start of today in the default
 * time zone. It also answers simple expiry and same-day questions against the device clock.
 */
package com.weltezo.android.util;

import java.util.Calendar;

import org.joda.time.DateTime;

public class TimeFormatter {

    public static String formatCountdownSeconds(long leftTime) {
        // Rounds remaining milliseconds up: 1500 gives "2s", 1000 gives "1s" and 0 gives "0s".
        int d = (int) Math.ceil(leftTime / 1000.0);
        return String.format("%ds", d);
    }

    /**
     * 0 gives an empty string. Earlier days show "MM/dd" within this year or "yy/MM/dd" otherwise,
     * and today or any future time shows only "HH:mm".
     */
    public static String formatRelativeTime(long time) {
        if (time == 0) {
            return "";
        }
        DateTime dt = new DateTime(time);
        DateTime curDt = new DateTime().withTimeAtStartOfDay();
        if (dt.isBefore(curDt)) {
            boolean cy = curDt.getYear() == dt.getYear();
            if (!cy) {
                return dt.toString("yy/MM/dd");
            } else {
                return dt.toString("MM/dd");
            }
        } else {
            return dt.toString("HH:mm");
        }
    }

    public static String formatDateTime(long time) {
        if (time == 0) {
            return "";
        }
        DateTime dt = new DateTime(time);
        DateTime curDt = new DateTime().withTimeAtStartOfDay();
        if (dt.isBefore(curDt)) {
            // Since curDt is already midnight, withDayOfYear(1) is midnight of 1 January, so only
            // times from earlier years get the year prefix.
            boolean cy = dt.isBefore(curDt.withDayOfYear(1));
            if (cy) {
                return dt.toString("yyyy/MM/dd HH:mm");
            } else {
                return dt.toString("MM/dd HH:mm");
            }
        } else {
            return dt.toString("HH:mm");
        }

    }

    public static boolean isExpired(long t) {
        long now = System.currentTimeMillis();
        return now > t;
    }

    public static String formatCountdownDays(long expireTime) {
        long d = expireTime - System.currentTimeMillis();
        if (d <= 0) {
            return "";
        }
        // Whole days are counted and one is added: 30 hours left gives 1 + 1 = 2, and 10 minutes
        // left gives 1.
        long leftDays = d / (1000 * 60 * 60 * 24) + 1;
        return "倒计时 " + leftDays + " 天";
    }

    /**
     * Compares year and day-of-year in the default time zone, so the same two instants could fall
     * on different days in another zone.
     */
    public static boolean isSameDay(long t1, long t2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(t1);
        int day1 = calendar1.get(Calendar.DAY_OF_YEAR);
        int year1 = calendar1.get(Calendar.YEAR);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(t2);
        int day2 = calendar2.get(Calendar.DAY_OF_YEAR);
        int year2 = calendar2.get(Calendar.YEAR);

        return day1 == day2 && year1 == year2;
    }
}
