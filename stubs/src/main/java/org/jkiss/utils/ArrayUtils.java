// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.utils;

public class ArrayUtils {
    public static boolean isEmpty(Object[] array) { return array == null || array.length == 0; }
}
