/*
 * Builds a Date, a LocalDateTime or a LocalDate from one epoch-millisecond count; the two local
 * forms shift with the JVM's default zone, so hosts in other zones see other wall times.
 */
package com.drararix.commons.time.converter;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Converts epoch milliseconds, read in the system's default zone.
 */
public class DateTimeConverterUtil {

    public static Date toDate(long epochMilli) {
        return new Date(epochMilli);
    }

    public static LocalDateTime toLocalDateTime(long epochMilli) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMilli), ZoneId.systemDefault());
    }

    public static LocalDate toLocalDate(long epochMilli) {
        // The date is cut after the zone shift, so near midnight it can differ from the UTC date.
        return toLocalDateTime(epochMilli).toLocalDate();
    }
}
