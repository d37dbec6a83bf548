// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver;

import java.io.*;

/** Logs to stderr; while a writer is set (setLogWriter) each line is copied to it. */
public class Log {
    private static Writer logWriter;
    private final String name;

    private Log(String name) { this.name = name; }
    public static Log getLog(Class<?> cls) { return new Log(cls.getSimpleName()); }
    public static synchronized void setLogWriter(Writer writer) { logWriter = writer; }
    public void debug(Object message) { write("DEBUG", message, null); }
    public void warn(Object message) { write("WARN", message, null); }
    public void error(Object message) { write("ERROR", message, null); }
    public void error(Object message, Throwable e) { write("ERROR", message, e); }

    private void write(String level, Object message, Throwable e) {
        String line = level + " " + name + " - " + message + (e != null ? ": " + e : "");
        System.err.println(line);
        synchronized (Log.class) {
            try {
                if (logWriter != null) {
                    logWriter.write(line + System.lineSeparator());
                    logWriter.flush();
                }
            } catch (IOException ignored) {
                // the copy is best effort
            }
        }
    }
}
