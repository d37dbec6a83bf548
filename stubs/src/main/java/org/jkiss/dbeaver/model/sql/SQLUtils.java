// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.sql;

public class SQLUtils {
    /** The text without -- and block comments (quoted text is kept). */
    public static String stripComments(SQLDialect dialect, String text) {
        StringBuilder out = new StringBuilder();
        // The dialect is ignored; DBeaver takes comment markers from it.
        for (int i = 0, n = text.length(); i < n; i++) {
            char c = text.charAt(i);
            int end = c == '\'' || c == '"' ? text.indexOf(c, i + 1) : -2;
            if (end != -2) {
                end = end < 0 ? n - 1 : end;
                out.append(text, i, end + 1);
                i = end;
            } else if (text.startsWith("--", i)) {
                end = text.indexOf('\n', i);
                i = end < 0 ? n : end - 1;
            } else if (text.startsWith("/*", i)) {
                end = text.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 1;
                out.append(' ');
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Every data source of the stand-in speaks H2. */
    public static SQLDialect getDialectFromObject(Object object) { return SQLDialect.DEFAULT; }
}
