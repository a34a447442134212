/*
 * Small static helpers for four jobs: MD5 hex digests of text, splitting a seconds timestamp into
 * local calendar fields, parsing local date text back to seconds, and joining or prefix-stripping
 * byte arrays. The time helpers all use the device's default time zone, so the same timestamp can
 * give different fields on devices set to different zones. Each field getter builds its own
 * Calendar, so calls share no state.
 */
package com.norbetro.ydbleapi.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 通用工具：MD5、时间换算、字节数组拼接
 */
public class DingUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * 字符串（UTF-8）的MD5，32位小写十六进制
     */
    public static String toMd5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // str must be non-null, since getBytes on null throws NullPointerException.
            byte[] digest = md.digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Lower-case hex with two characters per byte, so the 16 digest bytes give 32
                // characters.
                sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime provides MD5.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 秒级时间戳转本地时区的日历
     */
    private static Calendar calendarOf(long seconds) {
        Calendar calendar = Calendar.getInstance();
        // The multiplication is done in long arithmetic and only overflows beyond about 9.2e15
        // seconds.
        calendar.setTimeInMillis(seconds * 1000);
        return calendar;
    }

    /**
     * 年份后两位，例如2023返回23
     */
    public static int getYear(long seconds) {
        // A two-digit year that is not padded: 2023 gives 23, and 2000 gives 0.
        return calendarOf(seconds).get(Calendar.YEAR) % 100;
    }

    /**
     * 月份，1-12
     */
    public static int getMonth(long seconds) {
        // Calendar numbers months 0..11, hence the +1.
        return calendarOf(seconds).get(Calendar.MONTH) + 1;
    }

    public static int getDay(long seconds) {
        return calendarOf(seconds).get(Calendar.DAY_OF_MONTH);
    }

    public static int getHour(long seconds) {
        return calendarOf(seconds).get(Calendar.HOUR_OF_DAY);
    }

    public static int getMinute(long seconds) {
        return calendarOf(seconds).get(Calendar.MINUTE);
    }

    public static int getSecond(long seconds) {
        return calendarOf(seconds).get(Calendar.SECOND);
    }

    /**
     * 按format解析本地时区的日期，返回秒级时间戳；无法解析时返回0
     */
    public static long date2TimeStamp(String date, String format) {
        try {
            // Only ParseException is caught, so an invalid pattern still throws
            // IllegalArgumentException to the caller. Integer division drops the milliseconds.
            return new SimpleDateFormat(format).parse(date).getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
            // 0 doubles as the error value, so a date that truly parses to the epoch looks the
            // same as a failure.
            return 0;
        }
    }

    /**
     * "yyyyMMddHHmmss" 格式的日期转秒级时间戳
     */
    public static long dateToTime(String date) {
        // Reads year through second in the default time zone, the same zone the field getters
        // above use.
        return date2TimeStamp(date, "yyyyMMddHHmmss");
    }

    /**
     * 拼接两个字节数组，a 可为 null
     */
    public static byte[] byteMerger(byte[] a, byte[] b) {
        // b is not checked and must be non-null.
        if (a == null) {
            a = new byte[0];
        }
        // For example, {1,2} and {3} give {1,2,3}, and null with {3} gives {3}.
        byte[] ret = new byte[a.length + b.length];
        System.arraycopy(a, 0, ret, 0, a.length);
        System.arraycopy(b, 0, ret, a.length, b.length);
        return ret;
    }

    /**
     * src 以 pat 开头时去掉开头的 pat，否则原样返回 src
     */
    public static byte[] byteSub(byte[] src, byte[] pat) {
        // pat must be non-null. A src shorter than pat cannot start with it, so it comes back
        // unchanged.
        if (src == null || src.length < pat.length) {
            return src;
        }
        for (int i = 0; i < pat.length; i++) {
            if (src[i] != pat[i]) {
                return src;
            }
        }
        // For example, src {9,8,7} with pat {9,8} gives {7}. Only this path makes a new array; the
        // other paths return src itself.
        byte[] ret = new byte[src.length - pat.length];
        System.arraycopy(src, pat.length, ret, 0, ret.length);
        return ret;
    }
}
