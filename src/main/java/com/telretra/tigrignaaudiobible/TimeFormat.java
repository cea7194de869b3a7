package com.telretra.tigrignaaudiobible;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for play times ("m:ss", or "h:mm:ss" from an hour on) and for download sizes.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String formatMillis(int millis) {
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    // format takes the received and the total size, e.g. "Downloading %1$s of %2$s".
    public static String formatProgress(Context context, long receivedBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, receivedBytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    // format takes the received size, e.g. "Downloading %1$s".
    public static String formatSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /**
     * A byte count in the units of the download progress bar (kilobytes), so that the int of
     * ProgressBar holds any file size.
     */
    public static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024);
    }
}
