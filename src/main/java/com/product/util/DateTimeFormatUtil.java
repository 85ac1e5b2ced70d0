/*
 * Formats dates as text in three fixed patterns: date-time, date only and time only. Each path
 * ends in toDateTime(Date, DateFormat), which locks the shared static formatter before using it.
 */
package com.product.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeFormatUtil{

    /**
     * These three formatters are shared by all threads, so they are used only through the
     * synchronized toDateTime below; they use the JVM default time zone.
     */
    private static final SimpleDateFormat standardDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat standardDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat standardTimeFormat = new SimpleDateFormat("HH:mm:ss");

    private DateTimeFormatUtil(){ }

    /**
     * Takes the current time once and formats it, e.g. "2020-01-31 08:05:09" for the full pattern.
     */
    public static String nowToDateTime() { return toDateTime(new Date()); }
    public static String toDateTime(Date dateTime) { return toDateTime(dateTime, standardDateTimeFormat); }
    // A DateFormat is not thread-safe, so each one formats under its own lock.
    public static String toDateTime(Date dateTime, DateFormat dateFormat) { synchronized (dateFormat) { return dateFormat.format(dateTime); } }
    public static String nowToDate() { return toDate(new Date()); }
    public static String toDate(Date dateTime) { return toDateTime(dateTime, standardDateFormat);}
    public static String nowToTime() { return toTime(new Date()); }
    public static String toTime(Date dateTime) { return toDateTime(dateTime, standardTimeFormat);}
}
