package com.selrenix.rest.SClient.util;

public class ProgressFormatter {

    /**
     * @return e.g. "42% (1.3 MB of 3.1 MB)", or only the amount done when the total is unknown
     */
    public static String format(double progress, long total, long done) {
        // A total of zero or below means the length is unknown, so no percentage is shown.
        if (total <= 0) {
            return amount(done);
        }
        return Math.round(progress * 100) + "% (" + amount(done) + " of " + amount(total) + ")";
    }

    private static String amount(long bytes) {
        // Negative amounts print as "0 B"; 1536 prints "1.5 KB". The default locale may print a
        // comma instead of the point.
        if (bytes < 1024) {
            return Math.max(bytes, 0) + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        }
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
