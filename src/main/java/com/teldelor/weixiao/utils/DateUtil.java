/*
 * Converts between date strings, Date objects and epoch times with Locale.CHINA patterns in the
 * device time zone, lists day labels counted from today, and renders relative times. Each call
 * builds its own SimpleDateFormat, so no formatter instance is shared between calls.
 */
package com.teldelor.weixiao.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具
 */
public class DateUtil {

    //"yyyy-MM-dd H:mm:ss" -> 毫秒, 解析失败为 0
    public static long getStrToDate(String str) {
        try {
            // "H" accepts one- or two-digit hours, so "9:05:00" and "19:05:00" both parse. Null or
            // malformed input throws here and gives 0.
            return new SimpleDateFormat("yyyy-MM-dd H:mm:ss", Locale.CHINA).parse(str).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getDateToStr(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }

    //今天加 days 天
    public static Date getAddDayDate(int days) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add rolls over month and year ends, and a negative count goes back in time.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    //count 天的日期, 从第 start 天开始 (1 = 今天), 与 getAddDayDate(index - 1) 对应
    public static ArrayList<String> getDateArray(int count, int start, String pattern) {
        ArrayList<String> list = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
        for (int i = 0; i < count; i++) {
            // The offset is start - 1 + i, so start = 1 and count = 3 give today, tomorrow and the
            // day after, and start = 2 begins with tomorrow.
            list.add(format.format(getAddDayDate(start - 1 + i)));
        }
        return list;
    }

    public static String getFormatedCurrDateTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(millis));
    }

    public static String getFormatedDateTime(long seconds) {
        // Converts Unix seconds to milliseconds before formatting.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(seconds * 1000));
    }

    //列表里的相对时间: 刚刚 / N分钟前 / N小时前 / N天前, 一周以前的显示日期
    public static String getStandardDate(String unixSeconds) {
        long time;
        try {
            // Surrounding spaces are allowed. Null or non-numeric input returns "".
            time = Long.parseLong(unixSeconds.trim()) * 1000;
        } catch (Exception e) {
            return "";
        }
        long diff = System.currentTimeMillis() - time;
        long minute = 60 * 1000L;
        long hour = 60 * minute;
        long day = 24 * hour;
        // A time in the future gives a negative diff and so shows "刚刚". Integer division
        // truncates, so a diff of 150 minutes shows "2小时前".
        if (diff < minute) return "刚刚";
        if (diff < hour) return diff / minute + "分钟前";
        if (diff < day) return diff / hour + "小时前";
        if (diff < 7 * day) return diff / day + "天前";
        // Seven days or more shows only the "yyyy-MM-dd" date.
        return getDateToStr(new Date(time));
    }
}
