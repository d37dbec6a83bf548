// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.utils;

public class StringUtils {
    /** Breaks the text into lines of at most width characters, at spaces where possible. */
    public static String wrap(String text, int width) {
        StringBuilder out = new StringBuilder();
        for (String line : text.split("\n", -1)) {
            if (!out.isEmpty()) {
                out.append('\n');
            }
            while (line.length() > width) {
                int cut = line.lastIndexOf(' ', width);
                if (cut <= 0) {
                    cut = width;
                }
                out.append(line, 0, cut).append('\n');
                line = line.substring(cut).stripLeading();
            }
            out.append(line);
        }
        return out.toString();
    }
}
