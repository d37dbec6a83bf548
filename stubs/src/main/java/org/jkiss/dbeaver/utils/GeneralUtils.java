// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.utils;

import org.eclipse.core.runtime.*;

public class GeneralUtils {
    private static final String PLUGIN_ID = "host.standin";

    /** The object as that type: itself, or its adapter (IAdaptable, adapter manager), or null. */
    public static <T> T adapt(Object object, Class<T> type) { return object == null ? null : Adapters.adapt(object, type); }
    /**
     * Fixed here; DBeaver reads the platform's file encoding.
     */
    public static String getDefaultFileEncoding() { return "UTF-8"; }
    public static String getDefaultLineSeparator() { return System.lineSeparator(); }

    public static IStatus makeErrorStatus(String message, Throwable error) {
        return new Status(IStatus.ERROR, PLUGIN_ID, message, error);
    }

    public static IStatus makeExceptionStatus(Throwable error) {
        return new Status(IStatus.ERROR, PLUGIN_ID, String.valueOf(error.getMessage()), error);
    }
}
