/*
 * Formats epoch timestamps as text with SimpleDateFormat, using the device's default time zone.
 */
package com.galbera.yqsipcallkit.utils;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Dates {

    @SuppressLint("SimpleDateFormat")
    public static String formatTimestamp(long timestamp, String format) {
        String timestampStr = Long.toString(timestamp);
        // A 10-digit value is read as seconds and scaled to milliseconds, so 1234567890 becomes
        // 1234567890000; any other length is used as milliseconds unchanged.
        if (timestampStr.length() == 10) {
            timestamp *= 1000L;
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        Date date = new Date(timestamp);
        return simpleDateFormat.format(date);
    }

    /**
     * 时间戳转时分
     */
    public static String getHourAndMinute(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        Date date = calendar.getTime();
        // Always 24-hour HH:mm, and here no seconds scaling is applied; Locale.CHINA sets the
        // symbols, not the time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.CHINA);
        return sdf.format(date);
    }
}
