/*
 * Checks DateParser.parse on each form it reads. RSS and ISO 8601 strings must give the exact UTC
 * epoch millis built by utc. Date-only and year-only strings are read back through a Calendar in
 * the default zone. Text that only starts with a date, or that has an impossible month or day,
 * must give null.
 */
package com.ralsator.souratalkahfnasseralqatami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

//*****************************************************************************
//
// The dates of feeds and tags: RSS pubDate (RFC 822), ISO 8601, a bare year,
// and null for text that is no date.
//
//*****************************************************************************

@RunWith(RobolectricTestRunner.class)
public class DateParserTest {

    /**
     * Gives the expected instant in UTC. The month is 1-based here and shifted to Calendar's
     * 0-based field, so utc(2026, 12, 2, 8, 0) is 2 December 08:00 UTC.
     */
    private static long utc(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Without clear(), getInstance leaves the current seconds and milliseconds in the fields,
        // and the exact millis comparison would fail.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    @Test
    public void readsRssPubDates() {
        assertEquals(utc(2026, 12, 2, 8, 0), DateParser.parse("Wed, 02 Dec 2026 08:00:00 GMT").getTime());
        // The offset is taken off the local time, so 08:00 at +0200 is 06:00 UTC. The day here is
        // also a single digit.
        assertEquals(utc(2026, 12, 2, 6, 0), DateParser.parse("Wed, 2 Dec 2026 08:00:00 +0200").getTime());
        // The same date with another weekday name and no seconds still gives 08:00 UTC. The
        // weekday is not matched against the date.
        assertEquals(utc(2026, 12, 2, 8, 0), DateParser.parse("Tue, 02 Dec 2026 08:00 +0000").getTime());
    }

    @Test
    public void readsIso8601() {
        assertEquals(utc(2026, 12, 2, 8, 0), DateParser.parse("2026-12-02T08:00:00Z").getTime());
        // The fraction is accepted, and 08:00 at +01:00 gives 07:00 UTC.
        assertEquals(utc(2026, 12, 2, 7, 0), DateParser.parse("2026-12-02T08:00:00.000+01:00").getTime());
    }

    @Test
    public void readsDayAndBareYearAsLocalStart() {
        // Uses the default zone, because these forms carry no offset and only their calendar
        // fields are checked.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateParser.parse("2019"));
        assertEquals(2019, calendar.get(Calendar.YEAR));
        assertEquals(Calendar.JANUARY, calendar.get(Calendar.MONTH));
        calendar.setTime(DateParser.parse("2019-05-31"));
        assertEquals(31, calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void textThatIsNoDateGivesNull() {
        assertNull(DateParser.parse("last Tuesday"));
        // A year followed by more words is rejected as a whole; the parse does not stop at the
        // year.
        assertNull(DateParser.parse("2019 or so"));
        // Month 13 and day 45 give null; they do not roll over into a later date.
        assertNull(DateParser.parse("2026-13-45"));
    }
}
