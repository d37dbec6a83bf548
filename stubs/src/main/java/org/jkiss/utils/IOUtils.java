// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.utils;

public class IOUtils {
    /** "dir/file.sql" gives "dir/file"; a dot in a folder name is left alone. */
    public static String getPathWithoutFileExtension(String path) {
        int dot = path.lastIndexOf('.');
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return dot > slash + 1 ? path.substring(0, dot) : path;
    }
}
