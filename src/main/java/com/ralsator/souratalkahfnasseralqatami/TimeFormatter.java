package com.ralsator.souratalkahfnasseralqatami;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

//*****************************************************************************
//
// Texts for play times, durations and download sizes.
//
//*****************************************************************************

public final class TimeFormatter {

    private TimeFormatter() {
    }

    // "m:ss" below one hour, "h:mm:ss" from one hour on; 0 gives "0:00".

    public static String formatTime(int milliseconds) {
        // Integer division drops the part below a second: 61999 ms gives "1:01", 3723000 ms gives
        // "1:02:03".
        int totalSeconds = milliseconds / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    // The same text for a duration given in seconds.

    public static String formatDuration(int seconds) {
        // Only up to 2147483 seconds fit; beyond that the product overflows int.
        return formatTime(seconds * 1000);
    }

    // A byte count in kilobytes, the unit of the download progress bar.

    public static int toKilobytes(long bytes) {
        // Truncates: 1023 bytes give 0, 2048 give 2.
        return (int) (bytes / 1024);
    }

    // The format filled with the downloaded and the total size, e.g.
    // "Downloading 1.2 MB of 3.4 MB".

    public static String formatProgressText(Context context, long bytesDownloaded, long totalBytes, String format) {
        // The format needs two string placeholders, first for the downloaded size, then for the
        // total.
        return String.format(format, Formatter.formatShortFileSize(context, bytesDownloaded),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    // The format filled with the downloaded size.

    public static String formatBytesText(Context context, long bytesDownloaded, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytesDownloaded));
    }
}
