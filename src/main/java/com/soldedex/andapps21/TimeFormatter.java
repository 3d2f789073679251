package com.soldedex.andapps21;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playback times and download sizes for display.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** A time in milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatMilliseconds(int milliseconds) {
        return formatSeconds(milliseconds / 1000);
    }

    /** A time in seconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatSeconds(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }

        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }

        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * Download progress text: the format gets the bytes so far and the total, as file sizes.
     */
    public static String formatDownloadProgress(Context context, long bytes, long totalBytes,
            String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    /**
     * Download progress text when the total is unknown: the format gets the bytes so far.
     */
    public static String formatDownloadedSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** A byte count converted to kilobytes, the int units a ProgressBar takes. */
    public static int toProgressValue(long bytes) {
        return (int) (bytes / 1024L);
    }
}
