// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.utils;

public class DurationFormatter {
    /** Milliseconds as "1h 2m 3s 45ms" (leading zero parts left out), in every format. */
    public static String format(long ms, DurationFormat format) {
        long h = ms / 3_600_000, m = ms / 60_000 % 60, s = ms / 1000 % 60;
        return (h > 0 ? h + "h " : "") + (h + m > 0 ? m + "m " : "") + (h + m + s > 0 ? s + "s " : "") + ms % 1000 + "ms";
    }
}
