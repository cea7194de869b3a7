package com.telretra.tigrignaaudiobible;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * DateParser
 *
 * Parses the RFC 822 dates of RSS feeds (an item's pubDate), such as
 * "Mon, 02 Jan 2006 15:04:05 GMT" or "2 Jan 2006 15:04 +0100".
 */
public final class DateParser {

    // The day name and the seconds are optional in RFC 822; the zone is a name or an offset.
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm z"
    };

    private DateParser() {
    }

    /**
     * Returns the date the text names, or null when it is null or cannot be parsed.
     */
    public static Date parse(String text) {
        if (text == null) return null;
        String value = text.trim();
        for (String pattern : PATTERNS) {
            // SimpleDateFormat is not thread-safe, so each call makes its own.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            try {
                return format.parse(value);
            } catch (ParseException e) {
                // Try the next pattern.
            }
        }
        return null;
    }
}
