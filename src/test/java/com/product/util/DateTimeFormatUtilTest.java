/*
 * Checks DateTimeFormatUtil's date-time, date and time formats on one fixed local time. It then
 * compares toDateTime, under parallel calls, with a fresh SimpleDateFormat for each of 20000
 * instants one second apart.
 */
package com.product.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.stream.IntStream;

import org.junit.Test;

public class DateTimeFormatUtilTest {

    @Test
    public void formatsDateTimeDateAndTime() {
        // GregorianCalendar months start at 0, so this is 2 January, in the default time zone.
        Date date = new GregorianCalendar(2020, 0, 2, 13, 4, 5).getTime();
        assertEquals("2020-01-02 13:04:05", DateTimeFormatUtil.toDateTime(date));
        assertEquals("2020-01-02", DateTimeFormatUtil.toDate(date));
        assertEquals("13:04:05", DateTimeFormatUtil.toTime(date));
        // Threads that share the formatter each get their own date back.
        assertTrue(IntStream.range(0, 20000).parallel().allMatch(i -> DateTimeFormatUtil.toDateTime(new Date(date.getTime() + i * 1000L))
                .equals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(date.getTime() + i * 1000L)))));
    }
}
