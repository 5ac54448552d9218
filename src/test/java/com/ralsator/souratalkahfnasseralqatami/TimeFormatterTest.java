/*
 * Pins TimeFormatter's texts: formatTime takes milliseconds and drops any part below a whole
 * second, while formatDuration takes whole seconds; hours appear only from one hour on.
 */
package com.ralsator.souratalkahfnasseralqatami;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

//*****************************************************************************
//
// The play time texts: "m:ss" below one hour, "h:mm:ss" from one hour on.
//
//*****************************************************************************

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {

    @Test
    public void zeroIsNoMinutesNoSeconds() {
        assertEquals("0:00", TimeFormatter.formatTime(0));
    }

    @Test
    public void belowOneHourShowsMinutesAndPaddedSeconds() {
        // 65999 ms truncates to 65 s, giving 1:05 rather than rounding to 1:06; 3599999 ms is the
        // last millisecond before an hour.
        assertEquals("1:05", TimeFormatter.formatTime(65_999));
        assertEquals("59:59", TimeFormatter.formatTime(3_599_999));
    }

    @Test
    public void fromOneHourShowsHoursAndPaddedMinutes() {
        assertEquals("1:00:00", TimeFormatter.formatTime(3_600_000));
        // 36123 s gives 10 hours, 2 minutes and 3 seconds; minutes and seconds are padded to two
        // digits, hours are not.
        assertEquals("10:02:03", TimeFormatter.formatTime((10 * 3600 + 2 * 60 + 3) * 1000));
    }

    @Test
    public void durationIsGivenInSeconds() {
        assertEquals("1:30", TimeFormatter.formatDuration(90));
        // 3661 s is 1 hour, 1 minute and 1 second.
        assertEquals("1:01:01", TimeFormatter.formatDuration(3661));
    }
}
