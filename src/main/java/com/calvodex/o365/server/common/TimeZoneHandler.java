/*
 * Formats epoch milliseconds as UTC text, with a new formatter on each call because
 * SimpleDateFormat is not thread-safe.
 */
package com.calvodex.o365.server.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeZoneHandler {
    /** For example, 0 gives "1970-01-01 00:00:00 UTC". */
    public static String getUTCDate(Long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(millis));
    }
}
