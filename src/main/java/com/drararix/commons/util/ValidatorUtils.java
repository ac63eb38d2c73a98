package com.drararix.commons.util;

import java.util.regex.Pattern;

public class ValidatorUtils {

    /**
     * matches() must cover the whole string; the hour may be one digit (7:30), seconds are
     * optional, and 24:00 fails.
     */
    private static final Pattern CLOCK_TIME = Pattern.compile("([01]?\\d|2[0-3]):[0-5]\\d(:[0-5]\\d)?");

    /**
     * True for a clock time such as "08:30" or "08:30:15"; false for anything else, such as a
     * number of epoch seconds.
     */
    public static boolean validatorDateUtils(String value) {
        return value != null && CLOCK_TIME.matcher(value).matches();
    }
}
