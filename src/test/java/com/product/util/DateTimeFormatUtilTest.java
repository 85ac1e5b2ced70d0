package com.product.util;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class DateTimeFormatUtilTest {

    @Test
    public void formatsDateTimeDateAndTime() {
        Date date = new GregorianCalendar(2020, 0, 2, 13, 4, 5).getTime();
        assertEquals("2020-01-02 13:04:05", DateTimeFormatUtil.toDateTime(date));
        assertEquals("2020-01-02", DateTimeFormatUtil.toDate(date));
        assertEquals("13:04:05", DateTimeFormatUtil.toTime(date));
    }
}
