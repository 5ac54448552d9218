package com.ralsator.souratalkahfnasseralqatami;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

//*****************************************************************************
//
// Parses the dates found in feeds and tags: RSS pubDate (RFC 822), ISO 8601
// and a bare year.
//
//*****************************************************************************

public final class DateParser {

    /**
     * Because a match must read the whole text, "yyyy" accepts only a bare year and never the
     * start of a longer date.
     */
    private static final String[] PATTERNS = {
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy"
    };

    private DateParser() {
    }

    // The date the whole text gives, or null when no pattern reads all of it.
    // An RFC 822 day name is skipped, so a wrong one does not lose the date.

    public static Date parse(String text) {
        // Drops a leading three-letter word, a comma and the spaces after it, so the RFC 822
        // patterns need no day field.
        String trimmed = text.trim().replaceFirst("^[A-Za-z]{3}, *", "");
        for (String pattern : PATTERNS) {
            // A new format for each pattern and call, since SimpleDateFormat is not thread-safe;
            // Locale.US lets English month names parse under any device locale.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Out-of-range fields such as month 13 are rejected instead of rolled over.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            if (date != null && position.getIndex() == trimmed.length())
                return date;
        }
        return null;
    }
}
