/*
 * Keeps the local-time millisecond bounds of the current calendar day and recomputes them lazily
 * whenever a call comes at or after the cached end, so isToday and today stay right across
 * midnight.
 */
package com.brilabex.driving.core.telemetry.util;

import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public final class DateUtil {
    @NotNull
    private static Date today;

    private static long todayEnd;

    private static long todayStart;

    @NotNull
    public static final DateUtil INSTANCE = new DateUtil();

    static {
        INSTANCE.adjustTodayStartEnd();
    }

    private DateUtil() {
    }

    private final void adjustTodayStartEnd() {
        // A zero start means the bounds were never computed.
        if (todayStart == 0L || new Date().getTime() >= todayEnd) {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Clearing drops the time-of-day fields, so the set below yields local midnight.
            calendar.clear();
            calendar.set(year, month, day);
            todayStart = calendar.getTime().getTime();
            calendar.add(Calendar.DATE, 1);
            todayEnd = calendar.getTime().getTime();
            today = new Date(todayStart);
        }
    }

    public final boolean isToday(@NotNull Date date) {
        adjustTodayStartEnd();
        long start = todayStart;
        long end = todayEnd;
        long time = date.getTime();
        // Half-open range: the instant of midnight tomorrow is not today.
        return start <= time && time < end;
    }

    @NotNull
    public final Date today() {
        adjustTodayStartEnd();
        return today;
    }
}
