/*
 * Holds one shared 24-hour formatter; DateTimeFormatter is immutable and thread-safe.
 */
package com.drararix.commons.time.formatter;

import java.time.format.DateTimeFormatter;

public class DateTimeFormatterUtil {

    public static final DateTimeFormatter HH_MM_SS_FMT = DateTimeFormatter.ofPattern("HH:mm:ss");
}
