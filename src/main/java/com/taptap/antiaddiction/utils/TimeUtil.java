/*
 * Date and clock helpers for the limits, all in the device's default time zone. Day strings decide
 * the same-day and holiday checks, and getTimeToNightStrict measures the seconds until the night
 * window from a server timestamp. getAntiAddictionTime picks the daily allowance from a
 * ChildProtectedConfig, reading holidays from the cached config.
 */
package com.taptap.antiaddiction.utils;

import com.taptap.antiaddiction.entity.ChildProtectedConfig;
import com.taptap.antiaddiction.entity.CommonConfig;
import com.taptap.antiaddiction.settings.AntiAddictionSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
    private static final int SECONDS_OF_DAY = 24 * 60 * 60;

    public static String getFullTime(long millis) {
        // A new formatter on each call, because SimpleDateFormat cannot be shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    private static String getDay(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

    public static boolean isSameDayOfMillis(long first, long second) {
        // Compares calendar days, so 23:59 and 00:01 count as different days although they are two
        // minutes apart.
        return getDay(first).equals(getDay(second));
    }

    /**
     * 距夜间限制开始的秒数，处于夜间限制内时为0
     *
     * @param start 如 "22:00"
     * @param end   如 "08:00"
     */
    public static int getTimeToNightStrict(String start, String end, long serverMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(serverMillis);
        int now = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
        int startSeconds = toSeconds(start);
        int endSeconds = toSeconds(end);
        // When start is after end the window crosses midnight: with 22:00 to 08:00, both 23:00 and
        // 07:00 are inside and 12:00 is not. Equal start and end make the window empty.
        boolean inside = startSeconds > endSeconds
                ? now >= startSeconds || now < endSeconds
                : now >= startSeconds && now < endSeconds;
        if (inside) {
            return 0;
        }
        // Adding a day before the modulo keeps the result non-negative: at 12:00 with start 22:00
        // it is 36000; at 23:30 with 08:00 to 20:00 it is (28800-84600+86400)%86400 = 30600.
        return (startSeconds - now + SECONDS_OF_DAY) % SECONDS_OF_DAY;
    }

    private static int toSeconds(String time) {
        String[] parts = time.split(":");
        // Seconds are ignored; a value without a colon, such as "22", throws
        // ArrayIndexOutOfBoundsException.
        return Integer.parseInt(parts[0].trim()) * 3600 + Integer.parseInt(parts[1].trim()) * 60;
    }

    public static boolean isHoliday(long millis) {
        CommonConfig config = AntiAddictionSettings.getInstance().getCommonConfig();
        // Matched as exact yyyy-MM-dd text, so an entry without leading zeros never matches.
        return config != null && config.holidays != null && config.holidays.contains(getDay(millis));
    }

    /**
     * 当天可玩时长（秒）：未实名（账号类型5）用 noIdentifyTime，节假日用 childHolidayTime，否则 childCommonTime
     */
    public static int getAntiAddictionTime(int accountType, ChildProtectedConfig config, long serverMillis) {
        if (accountType == 5) {
            // Account type 5 is checked first, so it gets noIdentifyTime even on holidays.
            return config.noIdentifyTime;
        } else if (isHoliday(serverMillis)) {
            return config.childHolidayTime;
        }
        return config.childCommonTime;
    }
}
