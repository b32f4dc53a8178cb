/*
 * Formats a millisecond count as clock text and drops any partial second; Locale.US keeps the
 * digits ASCII whatever the device language.
 */
package com.mivorio.dev879000.app1042425;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from one hour on. Example: 65000 gives "1:05". */
    public static String format(int ms) {
        // Example: 3725999 ms is 3725 s, which is 1 h 2 min 5 s and gives "1:02:05".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds = seconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
